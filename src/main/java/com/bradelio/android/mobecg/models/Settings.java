/*
 * Holds the app's configuration as strings that callers parse themselves, such as the launcher
 * reading the sync period as seconds. Gson annotations name each JSON key. Every field is fixed at
 * construction except the busy flag, which has a setter so it can be reset without rebuilding the
 * object. The launcher builds defaults from resources, saves them through PreferencesUtils and
 * reads them back on later runs.
 */
package com.bradelio.android.mobecg.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Settings implements Serializable{

	@SerializedName("operationalMode")
	private final String mOperationalMode;
	@SerializedName("version")
	private final String mVersion;
	@SerializedName("defaultMemLimit") 
	private final String mDefaultMemLimit;
	@SerializedName("mobileTransfer")
	private final String mMobileTransfer;
	@SerializedName("serverIPAdress")
	private final String mServerIPAdress;
	@SerializedName("serverPortNumber")
	private final String mServerPortNumber;
	@SerializedName("defaultDeleteMemLimit")
	private final String mDefaultDeleteMemLimit;
	@SerializedName("passWord")
	private final String mPassWord;
	@SerializedName("userName")
	private final String mUserName;
	@SerializedName("syncPeriod")
	private final String mSyncPeriod;
	/**
	 * This is the only field without final, so setmIsBusy can change it on an existing instance.
	 */
	@SerializedName("isBusy")
	private String mIsBusy;
	@SerializedName("splitPeriod")
	private final String mSplitPeriod;
	@SerializedName("saveLocally")
	private final String mSaveLocally;

	/**
	 * Arguments are positional strings with userName before passWord. defaultFileSizeLimit fills
	 * mDefaultMemLimit and deleteThreshold fills mDefaultDeleteMemLimit, so callers must keep this
	 * order.
	 */
	public Settings(String defaultOperationalMode,
					String def_version,
					String defaultFileSizeLimit,
					String defaultMobileTransfer,
					String serverAddress,
					String serverPort,
					String deleteThreshold,
					String userName,
					String passWord,
					String syncPeriod,
					String isBusy,
					String splitPeriod,
					String saveLocally){
		mOperationalMode = defaultOperationalMode;
		mVersion = def_version;
		mDefaultMemLimit = defaultFileSizeLimit;
		mMobileTransfer = defaultMobileTransfer;
		mServerIPAdress = serverAddress;
		mServerPortNumber = serverPort;
		mDefaultDeleteMemLimit = deleteThreshold;
		mPassWord = passWord;
		mUserName = userName;
		mSyncPeriod = syncPeriod;
		mIsBusy = isBusy;
		mSplitPeriod = splitPeriod;
		mSaveLocally = saveLocally;
	}

	public String getOperationalMode() {
		return mOperationalMode;
	}
	public String getVersion() {
		return mVersion;
	}
	public String getDefaultMemLimit() {
		return mDefaultMemLimit;
	}
	public String getMobileTransfer() {
		return mMobileTransfer;
	}
	public String getServerIPAdress() {
		return mServerIPAdress;
	}
	public String getServerPortNumber() {
		return mServerPortNumber;
	}
	public String getDefaultDeleteMemLimit() {
		return mDefaultDeleteMemLimit;
	}
	public String getmUserName() {
		return mUserName;
	}
	public String getmPassWord() {
		return mPassWord;
	}
	/**
	 * The launcher multiplies this by 1000 as whole seconds for its alarm period, so it must hold
	 * a plain integer.
	 */
	public String getmSyncPeriod() { return mSyncPeriod; }
	public String getmIsBusy() { return mIsBusy; }
	public void setmIsBusy(String busy) { mIsBusy = busy; }
	public String getmSplitPeriod() { return mSplitPeriod; }
	public String getmSaveLocally() { return mSaveLocally; }
}
