/*
 * Holds the build time, software id and major and minor version that JarReader reads from a jar
 * manifest. The fields are plain and unchecked: the ints stay 0 and the build time null until set.
 */
package t3.utils.jar;

import java.util.Date;

/**
 * Build information of a tool, as read from its jar manifest.
 */
public class Metadata {
	private Date buildTime;
	private int softwareId;
	private int majorVersion;
	private int minorVersion;

	public Date getBuildTime() {
		return buildTime;
	}

	public void setBuildTime(Date buildTime) {
		this.buildTime = buildTime;
	}

	public int getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(int softwareId) {
		this.softwareId = softwareId;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	@Override
	public String toString() {
		// Shows the version as major.minor, e.g. 2.3; a null build time prints as null.
		return String.format("Metadata [buildTime=%s, softwareId=%d, version=%d.%d]",
				buildTime, softwareId, majorVersion, minorVersion);
	}
}
