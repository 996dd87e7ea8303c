/*
 * A plain holder for one DVR's connection details that can travel between activities as a
 * Parcelable. Both the copy constructor and the parcel path carry all eight fields, including
 * email and phone, which have no accessors here. writeToParcel and CREATOR must read and write the
 * fields in the same order.
 */
package kr.co.quavora.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved DVR: a row of the dvr table. id is the login id; dvrID is the row id, which
 * getId and setId reach.
 */
public class DvrHost implements Parcelable {
	int dvrID;
	String name;
	String address;
	int port;
	String id;
	String password;
	String email;
	String phone;

	/**
	 * Leaves every field at its default (0 or null). CREATOR fills the fields directly after
	 * building the host with it.
	 */
	public DvrHost() {
	}

	/**
	 * Copies field by field, so the copy and other share the same String objects. Since Strings
	 * are immutable, a later setter on either one does not affect the other.
	 */
	public DvrHost(DvrHost other) {
		this.dvrID = other.dvrID;
		this.name = other.name;
		this.address = other.address;
		this.port = other.port;
		this.id = other.id;
		this.password = other.password;
		this.email = other.email;
		this.phone = other.phone;
	}

	public int getId() {
		return dvrID;
	}

	public void setId(int dvrID) {
		this.dvrID = dvrID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getLoginId() {
		return id;
	}

	public void setLoginId(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here is the wire format. createFromParcel reads the same sequence of two ints
		// and six strings, so adding or moving a field means changing both places together.
		out.writeInt(dvrID);
		out.writeString(name);
		out.writeString(address);
		out.writeInt(port);
		out.writeString(id);
		out.writeString(password);
		out.writeString(email);
		out.writeString(phone);
	}

	public static final Parcelable.Creator<DvrHost> CREATOR = new Parcelable.Creator<DvrHost>() {
		public DvrHost createFromParcel(Parcel in) {
			DvrHost host = new DvrHost();
			// Reads in exactly the order writeToParcel wrote. Reading port before address, for
			// example, would pull the wrong type from the parcel.
			host.dvrID = in.readInt();
			host.name = in.readString();
			host.address = in.readString();
			host.port = in.readInt();
			host.id = in.readString();
			host.password = in.readString();
			host.email = in.readString();
			host.phone = in.readString();
			return host;
		}

		public DvrHost[] newArray(int size) {
			return new DvrHost[size];
		}
	};
}
