/*
 * Repository key whose version info is fixed when it is built: both setVersions and setVersionInfo
 * throw InternalConverterError.
 */
package com.ellefen.xmlconverter.adapter.edi.repos;

import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.exception.InternalConverterError;

/**
 * A RepositoryKey whose versions cannot be changed after construction.
 */
public class ImmutableRepositoryKey extends RepositoryKey {

	public ImmutableRepositoryKey(String dialectName, Extender extender, VersionInfo version) {
		super(dialectName, extender);
		// Calls the parent setter explicitly, because this class's own override always throws.
		super.setVersionInfo(version);

	}

	public boolean setVersions(String... versions) {
		throw new InternalConverterError("Attempt to modify an instance of ImmutableRepositoryKey");
	}

	@Override
	public boolean setVersionInfo(VersionInfo versionInfo) {
		throw new InternalConverterError("Attempt to modify an instance of ImmutableRepositoryKey");
	}

}
