/*
 * Turns a file path or URL, optionally relative to a base, into a canonical URL string that always
 * has a protocol. The newInstance factories choose AdapterUrl when the url or base uses converter:
 * or adapter:, and StUrl otherwise. Constructors call resolveToCanonical, which tries
 * getResolvedPathname for local files and adds a file: prefix; otherwise it joins the url onto the
 * base's directory. The static helpers parse drive letters, server paths and dot segments.
 */
package com.ellefen.xmlconverter.utilities;

import java.io.File;

public class StUrl {

	/**
	 * Written only through setCanonical, so it always carries a protocol once construction
	 * succeeds.
	 */
	private String m_canonicalString;

	protected StUrl(String urlString) {
		resolveToCanonical(urlString, null);
	}

	protected StUrl(String urlString, String baseURI) {
		resolveToCanonical(urlString, baseURI);
	}

	public static StUrl newInstance(String urlString) {
		if (AdapterUrl.isConverter(urlString)) {
			return new AdapterUrl(urlString);
		} else {
			return new StUrl(urlString);
		}
	}

	/**
	 * An absolute path or a non-adapter protocol ignores the base; a relative url follows the
	 * base's kind, so "x.xml" under "adapter:..." yields an AdapterUrl.
	 */
	public static StUrl newInstance(String urlString, String baseURI) {
		if (isAbsolutePath(urlString)) {
			return new StUrl(urlString);
		}

		if (StUrl.getProtocol(urlString) != null) {
			if (urlString.startsWith("converter:") || urlString.startsWith("adapter:")) {
				return new AdapterUrl(urlString, baseURI);
			} else {
				return new StUrl(urlString);
			}
		} else {
			if (baseURI == null) {
				return new StUrl(urlString);
			} else {
				if (baseURI.startsWith("converter:") || baseURI.startsWith("adapter:")) {
					return new AdapterUrl(urlString, baseURI);
				}
				return new StUrl(urlString, baseURI);
			}
		}
	}

	/**
	 * Same choice as the String overload, but the adapter case is detected by the base's class
	 * rather than its prefix.
	 */
	public static StUrl newInstance(String urlString, StUrl baseStUrl) {
		if (isAbsolutePath(urlString)) {
			return new StUrl(urlString);
		}

		if (StUrl.getProtocol(urlString) != null) {
			if (urlString.startsWith("converter:") || urlString.startsWith("adapter:")) {
				return new AdapterUrl(urlString, baseStUrl == null ? null : baseStUrl.getCanonical());
			} else {
				return new StUrl(urlString);
			}
		} else {
			if (baseStUrl == null) {
				return new StUrl(urlString);
			} else {
				if (baseStUrl instanceof AdapterUrl) {
					return new AdapterUrl(urlString, baseStUrl.getCanonical());
				} else {
					return new StUrl(urlString, baseStUrl.getCanonical());
				}
			}
		}
	}
	
	public String getProtocol() {
		return (getProtocol(m_canonicalString));
	}

	public String getLocalFilePath() {
		String temp;

		if (!"file".equals(getProtocol()))
			return (null);
		temp = stripFile(getCanonical());
		if (File.separatorChar != '/')
			temp = temp.replace('/', File.separatorChar);
		return (temp);
	}

	public final String getCanonical() {
		return (m_canonicalString);
	}
	
	@Override
	public String toString() {
		return (m_canonicalString);
	}

	protected final void setCanonical(String canonical) {
		// A drive path such as "C:/x" fails here, because getProtocol needs a colon past index 1.
		if (getProtocol(canonical) == null)
			throw new RuntimeException(Translate.format("StUrl.NoProtocol", getClass().getName(), canonical));
		m_canonicalString = canonical;
	}

	/**
	 * Resolves the given filename against the base filename.
	 */
	protected void resolveToCanonical(String urlString, String baseURI) {
		String pathname = getResolvedPathname(urlString, baseURI);
		String resolvedUrl;
		// A null pathname means the url or its base is a non-file URL; base is then non-null,
		// which getResolvedUrl relies on.
		if (pathname != null) {
			resolvedUrl = convertPathnameToUrl(pathname);
		} else {
			resolvedUrl = getResolvedUrl(urlString, baseURI);
		}
		setCanonical(resolvedUrl);
		return;
	}

	protected String convertPathnameToUrl(String pathname) {
		pathname = pathname.replaceAll(" ", "%20").replace('\\', '/');
		pathname = removeDots(pathname);
		return addFileProtocol(pathname);
	}

	private String addFileProtocol(String pathname) {
		String prefix;

		if (pathname.startsWith("//")) {
			prefix = "file:";
		} else if (pathname.startsWith("/")) {
			prefix = "file://";
		} else {
			if (isAbsolutePath(pathname) || pathname.startsWith(".")) {
				prefix = "file:///";
			} else {
				prefix = "file:///./";
			}
		}
		return prefix + pathname;
	}

	/**
	 * Resolve urls without scheme prefix or drive letter.
	 */
	protected static String getResolvedUrl(String urlString, String baseURI) {
		urlString = cleanURI(urlString);

		// If this is URI, then:
		if (getProtocol(urlString) != null) {
			return (urlString);
		}

		if (isAbsolutePath(urlString)) {
			throw new RuntimeException("getResolvedUrl called with a file path: " + urlString);
		}
		// It is a relative URL

		// first case the base str includes the whole schema
		baseURI = cleanURI(baseURI);
		int slash = baseURI.lastIndexOf('/');
		if (slash == baseURI.length() - 1) {
			return baseURI + urlString;
		}
		if (slash < 0) {
			// Give up, just return the urlString
			return urlString;
		}
		String url = baseURI.substring(0, slash + 1) + urlString;
		return (url);
	}

	/**
	 * If either urlString or baseURI is a full URL but not "file:" then null is returned.
	 */
	public static String getResolvedPathname(String uri, String baseURI) {
		// A file: uri resolves on its own and never consults the base.
		if (uri.startsWith("file:")) { // maybe it's local on this computer
			return (removeDots(stripFile(uri)));
		} else if (getProtocol(uri) != null) {
			return (null);
		}
		uri = stripFile(uri);
		if (baseURI == null) {
			return (removeDots(uri));
		} else if (isAbsolutePath(uri)) {
			return (removeDots(uri));
		} else if (!isLocalFile(baseURI, null)) {
			return (null);
		}
		baseURI = stripFile(baseURI);
		return (removeDots(combineTwo(uri, baseURI)));
	}

	/**
	 * Remove the file: prefix and extract a filename from a uri. % escapes in file: uris are decoded.
	 */
	public static String stripFile(String path) {
		int i = 0;

		if (path == null)
			return path;
		path = path.replace('\\', '/');
		if (path.startsWith("file:") && path.indexOf('%') >= 0) {
			// Only file: URIs are percent-decoded; other strings keep their escapes.
			path = deEscape(path);
		}
		if (path.startsWith("file:////") && looksLikeServer(path, 7)) {
			return (path.substring(7));
		}

		if (path.startsWith("file:")) {
			i = 5;
			if (looksLikeServer(path, i)) {
				return (path.substring(i));
			}

			if (path.startsWith("//", i))
				i += 2; // file://localhost:80/foo/bar/baz.txt
			while (path.length() > i + 1 && path.charAt(i) == '/') {
				if (path.charAt(i + 1) == '/' || path.charAt(i + 1) == '.') {
					i++;
				} else if (path.length() > i + 2 && path.charAt(i + 2) == ':' && Character.isLetter(path.charAt(i + 1))) {
					i++;
					break;
				} else
					break;
			}
			if (i > 0)
				path = path.substring(i);
			return (path);
		} else {
			return (path);
		}
	}

	private static boolean looksLikeServer(String path, int idx) {
		if (!path.startsWith("//", idx))
			return (false);
		if (path.length() < idx + 5)
			return (false);
		if (Character.isLetter(path.charAt(idx + 2)) && path.charAt(idx + 3) != ':')
			return (true);
		for (int i = idx + 2; i < path.length(); i++) {
			final char c = path.charAt(i);
			if (c < '0' || c > '9') {
				if (i == idx + 2)
					return (false);
				else if (c == '.') // dots are allowed in a host name
					continue;
				if (c == '/')
					return (true);
			}
		}
		return (false);
	}

	private static String deEscape(String path) {
		final StrBuilder sb = new StrBuilder(path);

		// The bound is recomputed each pass because each decoded escape shortens the buffer by
		// two.
		for (int i = 0; i < sb.length() - 2; i++) {
			char c = sb.charAt(i);
			if (c == '%' && i < sb.length() - 2 && isHex(sb.charAt(i + 1)) && isHex(sb.charAt(i + 2))) {
				int hi = toHex(sb.charAt(i + 1));
				int lo = toHex(sb.charAt(i + 2));
				// Each %XX becomes one char of value 0 to 255; "%20" becomes a space, and "%zz" is
				// left as is.
				c = (char) ((hi << 4) | lo);
				sb.delete(i + 1, i + 3);
				sb.setCharAt(i, c);
			}
		}
		return (sb.toString());
	}

	private static boolean isHex(char c) {
		if (c >= '0' && c <= '9')
			return (true);
		if (c >= 'a' && c <= 'f')
			return (true);
		if (c >= 'A' && c <= 'F')
			return (true);
		return (false);
	}

	private static int toHex(char c) {
		if (c >= '0' && c <= '9')
			return (c - '0');
		if (c >= 'a' && c <= 'f')
			return (c - 'a' + 10);
		if (c >= 'A' && c <= 'F')
			return (c - 'A' + 10);
		// Reached only for non-hex chars, which callers exclude via isHex.
		return (0);
	}

	/**
	 * A string without a protocol is local unless a given base is itself a non-local URL; the
	 * recursion checks the base alone.
	 */
	public static boolean isLocalFile(String uri, String baseURI) {
		if (uri.startsWith("file:") || isAbsolutePath(uri)) {
			return (true);
		} else if (getProtocol(uri) != null || (baseURI != null && !isLocalFile(baseURI, null))) {
			return (false);
		}
		return (true);
	}

	private static String cleanURI(String uri) {
		return (uri.replaceAll(" ", "%20").replace('\\', '/'));
	}

	public static String combineTwo(String uri, String baseURI) {
		// Same join as getResolvedUrl: "b.xml" on "C:/d/a.xml" gives "C:/d/b.xml".
		int slash = baseURI.lastIndexOf('/');
		if (slash == baseURI.length() - 1) {
			return baseURI + uri;
		}
		if (slash < 0) {
			// Give up, just return the urlString
			return uri;
		}
		String url = baseURI.substring(0, slash + 1) + uri;
		return (url);
	}

	public static String removeDots(String uri) {
		int loc;
		// change all // to /
		while ((loc = uri.indexOf("//")) > 0) {
			uri = uri.substring(0, loc) + uri.substring(loc + 1);
		}

		// change all /./ to /
		while ((loc = uri.indexOf("/./")) >= 0) {
			uri = uri.substring(0, loc) + uri.substring(loc + 2);
		}

		// remove all trailing /.
		while (uri.endsWith("/.")) {
			uri = uri.substring(0, uri.length() - 2);
		}
		if (uri.indexOf("..") < 0)
			return (uri);
		// Appending '/' lets a trailing ".." match "/../": "a/b/.." becomes "a/".
		if (uri.endsWith(".."))
			uri += '/'; // Makes the find stuff easier
		// root_path is / or c: or c:/
		int rootLen = getRootLength(uri);
		String root = uri.substring(0, rootLen);
		uri = uri.substring(rootLen);
		// With a root of "/" or "c:/", ".." cannot climb above it: "/a/b/../c" gives "/a/c", and
		// "/a/../../b" gives "/b".
		if (rootLen == 1 || rootLen == 3) {
			// Leading ../ cannot go above the root, drop them
			while (uri.startsWith("../"))
				uri = uri.substring(3);
			while ((loc = uri.indexOf("/../")) >= 0) {
				int prefixLen = uri.lastIndexOf('/', loc - 1);
				uri = uri.substring(0, prefixLen + 1) + uri.substring(loc + 4);
				if (prefixLen == -1) {
					while (uri.startsWith("../"))
						uri = uri.substring(3);
				}
			}
		} else {
			// Relative paths and bare "c:" keep leading "../" segments, so "../x/../y" gives
			// "../y"; the scan restarts past them after each removal.
			loc = 0;
			while (uri.startsWith("../", loc))
				loc += 3;
			while ((loc = uri.indexOf("/../", loc)) >= 0) {
				int prefixLen = uri.lastIndexOf('/', loc - 1);
				uri = uri.substring(0, prefixLen + 1) + uri.substring(loc + 4);
				if (prefixLen == -1) {
					loc = 0;
					while (uri.startsWith("../", loc))
						loc += 3;
				}
			}
		}
		return (root + uri);
	}

	public static String getProtocol(String path) {
		int colon = path.indexOf(':');
		// Requires the colon past index 1, so a one-letter drive such as "C:" is never a protocol.
		if (colon <= 1)
			return null;
		int slash = path.indexOf('/');
		// A slash or backslash before the colon means the colon belongs to a path segment, as in
		// "a/b:c".
		if (slash >= 0 && slash < colon)
			return null;
		slash = path.indexOf('\\');
		if (slash >= 0 && slash < colon)
			return null;
		if (Character.isLetter(path.charAt(0))) {
			return (path.substring(0, colon));
		}
		return (null);
	}

	public static boolean isAbsolutePath(String path) {
		if (path == null)
			return (false);
		if (path.startsWith("/") || path.startsWith("\\") || hasDiskPrefix(path))
			return (true);
		return (false);
	}

	private static int getRootLength(String path) {
		if (!isAbsolutePath(path)) {
			return (0);
		}
		// Root length is 1 for "/" or "\", 3 for "c:/" and 2 for "c:" or "c:x"; relative paths
		// have 0.
		if (path.charAt(0) == '/' || path.charAt(0) == '\\') { // also / or \ for dos
			return (1); // /...
		} else if (path.length() <= 2) {
			return (2); // c:
		} else if (path.charAt(2) == '/' || path.charAt(2) == '\\') {
			return (3); // c:/
		} else {
			return (2); // c:
		}
	}

	private static boolean hasDiskPrefix(String path) {
		if (path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {
			return (true);
		}
		return (false);
	}

	/**
	 * True for "./", "../", ".\", "..\", or exactly "." or "..".
	 */
	public static boolean startsWithDots(String path) {
		if (path.startsWith("./") || path.startsWith("../"))
			return (true);
		if (path.startsWith(".\\") || path.startsWith("..\\"))
			return (true);
		if (path.equals(".") || path.equals(".."))
			return (true);
		return (false);
	}
}
