/*
 * Holds details about the installed app and the server's newest version in one shared instance
 * created on first use, with a getter and a setter for each field. Strings start empty and ints
 * start at 0, so readers get a value, not null, before anything is set. The MAC field starts with
 * its own fixed default.
 */
package com.ralveria.module.event.update.ott;

public class OttInfo {
  /**
   * Stays null until the first getInstance call.
   */
  private static OttInfo mInstance;
  private String TAG = "xlh*OttInfo";

  private String versionName = "";                 // 版本的名称"1.0.0"等， 对外
  private String apkSeries = "";                       //应用程序系列名称
  private String apkPath = "";                        //应用程序路径
  /**
   * Kept as an int, so it can be compared numerically, unlike the text versionName.
   */
  private int versionCode = 0;                    //当前应用程序版本号
  /**
   * Stored as a raw int; nothing here maps it to OttUpdateType or OttMsg values.
   */
  private int updateType = 0;                      //更新类型
  private String apkNewContent = "";              //应用程序最新版本更新内容
  private String fileHash = "";                   //服务器最新版本校验值
  /**
   * The date is kept as text and is not parsed here.
   */
  private String updateDate = "";                 //服务器升级时间
  /**
   * The size is kept as text, so callers must parse it before doing arithmetic.
   */
  private String apkSize = "";                   //服务器最新版本升级包的大小
  private String macaddress = "00:00:00:00:00:00";              //终端MAC地址
  private String bootUpgrade = "";                //开机升级设置

  /**
   * Creates the instance on the first call and returns that same object afterwards, so values set
   * through it are seen by every later caller of getInstance.
   */
  public static OttInfo getInstance() {
    if (mInstance == null) {
      mInstance = new OttInfo();
    }
    return mInstance;
  }

  public String getApkNewContent() {
    return apkNewContent;
  }

  public void setApkNewContent(String apkNewContent) {
    this.apkNewContent = apkNewContent;
  }

  public String getApkPath() {
    return apkPath;
  }

  public void setApkPath(String apkPath) {
    this.apkPath = apkPath;
  }

  public String getApkSeries() {
    return apkSeries;
  }

  public void setApkSeries(String apkSeries) {
    this.apkSeries = apkSeries;
  }

  public String getApkSize() {
    return apkSize;
  }

  public void setApkSize(String apkSize) {
    this.apkSize = apkSize;
  }

  public String getBootUpgrade() {
    return bootUpgrade;
  }

  public void setBootUpgrade(String bootUpgrade) {
    this.bootUpgrade = bootUpgrade;
  }

  public String getFileHash() {
    return fileHash;
  }

  public void setFileHash(String fileHash) {
    this.fileHash = fileHash;
  }

  public String getMacaddress() {
    return macaddress;
  }

  public void setMacaddress(String macaddress) {
    this.macaddress = macaddress;
  }

  public String getUpdateDate() {
    return updateDate;
  }

  public void setUpdateDate(String updateDate) {
    this.updateDate = updateDate;
  }

  public int getUpdateType() {
    return updateType;
  }

  public void setUpdateType(int updateType) {
    this.updateType = updateType;
  }

  public int getVersionCode() {
    return versionCode;
  }

  public void setVersionCode(int versionCode) {
    this.versionCode = versionCode;
  }

  public String getVersionName() {
    return versionName;
  }

  public void setVersionName(String versionName) {
    this.versionName = versionName;
  }
}
