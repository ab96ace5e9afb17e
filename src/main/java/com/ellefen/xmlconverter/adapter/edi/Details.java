/*
 * Captures the dialect's current segment, a segment number and a set of version strings when it is
 * built, then serves them through the SegmentDetails getters. The version values are converted
 * once through VersionInfo.intToExt and stored as strings. Content lookups and the buffer are read
 * from the held segment on each call, so their answers reflect that segment's state when they are
 * called.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.SegmentDetails;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.List;
import java.util.Map;

/**
 * Snapshot of the current segment and dialect version information, exposed as SegmentDetails.
 */
public class Details implements SegmentDetails {

	private Segment m_segment;
	private VersionInfo m_versionInfo;
	private String m_dialectName, m_dialectMessageType, m_dialectSyntaxVersion;
	private String m_dialectSyntaxRelease, m_dialectMessageVersion;
	private String m_dialectMessageRelease, m_dialectCodeListVersion;
	private String m_dialectHeaderSegments;
	private String m_dialectControllingAgency, m_dialectSystemVersion;
	private int m_segnum;

	/**
	 * Prefers the segment's own number. A value below 1 counts as unset and is replaced by the
	 * EDI's running count when the dialect has an EDI; otherwise the low value is kept.
	 */
	Details(Dialect d) {
		this.m_segment = d.current();
		this.m_versionInfo = d.getVersionInfo();
		this.m_segnum = this.m_segment.getSegNum();
		if(this.m_segnum < 1 && d.getEDI() != null) {
			this.m_segnum = d.getEDI().getSegnum();
		}
		this.m_dialectName = d.getName();
		this.m_dialectMessageType = d.getMessageType();
		// Each internal version value is converted to its external string here, once, and the
		// getters return these stored strings.
		this.m_dialectSyntaxVersion = this.m_versionInfo.intToExt(this.m_versionInfo.getSyntaxVersion());
		this.m_dialectSyntaxRelease = this.m_versionInfo.intToExt(this.m_versionInfo.getSyntaxRelease());

		this.m_dialectMessageVersion = this.m_versionInfo.intToExt(this.m_versionInfo.getMessageVersion());
		this.m_dialectMessageRelease = this.m_versionInfo.intToExt(this.m_versionInfo.getMessageRelease());
		this.m_dialectCodeListVersion = this.m_versionInfo.intToExt(this.m_versionInfo.getIntBodyCodeListVersion());

		// The header-segments string comes from the internal head version, while the system
		// version below comes from the head code-list version.
		this.m_dialectHeaderSegments = this.m_versionInfo.intToExt(this.m_versionInfo.getIntHeadVersion());
		this.m_dialectControllingAgency = d.getControllingAgency();
		this.m_dialectSystemVersion = this.m_versionInfo.intToExt(this.m_versionInfo.getIntHeadCodeListVersion());
	}

	/**
	 * Asks the held segment for its dialect rather than keeping the Dialect passed to the
	 * constructor.
	 */
	public Dialect getDialectInstance() {
		return this.m_segment.getDialect();
	}

	/**
	 * Content getters return null without touching the segment when none is held; otherwise the
	 * result is whatever the segment's token lookup returns.
	 */
	public String getContentData(final Address address) {
		if(this.m_segment != null)
			return this.m_segment.getTokenValue(address);
		return null;
	}

	public String getContentData(final int element) {
		if(this.m_segment != null)
			return this.m_segment.getTokenValue(new StandardAddress(element));
		return null;
	}

	/**
	 * Shorter forms default the repetition to 1, eg, (3, 2) looks up StandardAddress(3, 2, 1).
	 */
	public String getContentData(final int composite, final int element) {
		if(this.m_segment != null)
			return this.m_segment.getTokenValue(new StandardAddress(composite, element, 1));
		return null;
	}

	public String getContentData(final int composite, final int subcomposite,
			final int element) {
		if(this.m_segment != null)
			return this.m_segment.getTokenValue(new StandardAddress(composite, subcomposite, element, 1));
		return null;
	}

	/**
	 * The full form passes the repetition through unchanged.
	 */
	public String getContentData(final int composite, final int subcomposite,
			final int element, final int repetition) {
		if(this.m_segment != null)
			return this.m_segment.getTokenValue(new StandardAddress(composite, subcomposite, element, repetition));
		return null;
	}

	public String getDialect() {
		return this.m_dialectName;
	}

	public String getSegment() {
		return this.m_segment == null ? null : this.m_segment.name();
	}

	/**
	 * Returns the number fixed in the constructor, which may be the EDI's fallback count.
	 */
	public int getSegmentNumber() {
		return this.m_segnum;
	}

	public String getTransactionSet() {
		return this.m_dialectMessageType;
	}

	/**
	 * Returns the stored syntax version string; there is no separate level value.
	 */
	public String getSyntaxLevel() {
		return this.m_dialectSyntaxVersion;
	}

	public String getSyntaxRelease() {
		return this.m_dialectSyntaxRelease;
	}

	public String getMessageVersion() {
		return this.m_dialectMessageVersion;
	}

	public String getMessageRelease() {
		return this.m_dialectMessageRelease;
	}

	public String getCodeListVersion() {
		return this.m_dialectCodeListVersion;
	}

	public String getHeaderVersion() {
		return this.m_dialectHeaderSegments;
	}

	public String getControllingAgency() {
		return this.m_dialectControllingAgency;
	}

	public String getSystemVersion() {
		return this.m_dialectSystemVersion;
	}

	public Segment getSegmentObject() {
		return this.m_segment;
	}

	public StrBuilder getSegmentBuffer() {
		if(this.m_segment != null)
			return this.m_segment.getBuffer();
		return null;
	}

	/**
	 * Exposes the token tree's address-to-tokens map for the whole segment, or null when no
	 * segment is held.
	 */
	public Map<Address, List<Token>> getAllValues() {
		if(this.m_segment != null)
			return this.m_segment.getTokenTree().getAllValues();
		return null;
	}
	
}
