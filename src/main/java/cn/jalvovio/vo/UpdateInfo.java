/*
 * Plain bean with getters and setters for package name, version, download url and description.
 * Nothing is checked, and every field stays null until its setter runs.
 */
package cn.jalvovio.vo;

/**
 * The newest release as update/query answers it.
 */
public class UpdateInfo {
	private String packageName;
	private String version;
	private String url;
	private String description;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
