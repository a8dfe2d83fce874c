/*
 * Maps a company record to the "company" table through ORMLite annotations. uuid is the primary
 * key, name must not be null, and the contact, sync-flag and date fields are optional columns.
 * getDate/setDate read and write crdate, and getTime/setTime read and write crtime. adresss, name,
 * crdate and crtime are also public fields.
 */
package cn.jalvovio.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "company")
public class Company {
	@DatabaseField
	public
	String adresss;
	/**
	 * No generated id is declared, so callers must set uuid before saving. ORMLite uses it as the
	 * key for lookups and updates.
	 */
	@DatabaseField(id = true)
	private String uuid;
	@DatabaseField(canBeNull = false)
	public String name;// 昵称
	@DatabaseField
	private String email;
	@DatabaseField
	private String phoneNum;// 电话
	@DatabaseField
	private String weixin;
	@DatabaseField
	private boolean isSync;// 记录是否已经同步
	@DatabaseField
	private boolean isAdre;
	@DatabaseField
	public
	Date crdate;// 创建日期
	@DatabaseField
	public
	Date crtime;// 创建时间

	public String getAdresss() {
		return adresss;
	}

	public void setAdresss(String adresss) {
		this.adresss = adresss;
	}

	public boolean isAdre() {
		return isAdre;
	}

	public void setAdre(boolean adre) {
		isAdre = adre;
	}

	public boolean isSync() {
		return isSync;
	}

	public void setSync(boolean isSync) {
		this.isSync = isSync;
	}

	public Date getTime() {
		return crtime;
	}

	public void setTime(Date time) {
		this.crtime = time;
	}

	public Date getDate() {
		return crdate;
	}

	public void setDate(Date date) {
		this.crdate = date;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Output starts with the label "Parent" and leaves out adresss, phoneNum, weixin and isAdre.
	 */
	@Override
	public String toString() {
		return "Parent{" + "uuid=" + uuid + ", name='" + name + '\'' + ", email='" + email + '\'' + ", isSync="
				+ isSync + ", time=" + crtime + ", date=" + crdate + '}';
	}
}
