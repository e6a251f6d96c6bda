/*
 * Holds one app_dev_type row as DBAdapter reads and writes it, with a plain getter and setter for
 * each field. The defaults describe the fallback EOSTEK device with versions 1.0.0, camera flag
 * "1", support status 1 and an empty signature. DBAdapter fills an instance column by column in
 * SetDeviceData and copies each field back into ContentValues when inserting or updating.
 */
package com.allavan.sciflycam.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class DeviceData implements Parcelable {

    /**
     * Stays 0 until it is read from the database or assigned by DBAdapter.insertData.
     */
    private int DevTypeId = 0;
    private String Manufacturer = "EOSTEK";
    private String MobileModel = "EOSTEK";
    private String HardwareVersion = "1.0.0";
    private String SoftwareVersion = "1.0.0";
    private String CameraFlag = "1";
    private int ConfigTime = 0;
    private int SupportStatus = 1;
    private String Signature = "";
    public void setDevTypeId(int typeid){
        this.DevTypeId = typeid;
    }
    public int getDevTypeId() {
        return this.DevTypeId;
    }

    public void setManufacturer(String manufacturer) {
        this.Manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return this.Manufacturer;
    }

    public void setMobileModel(String mobilemodel) {
        this.MobileModel = mobilemodel;
    }
    public String getMobileModel(){
        return this.MobileModel;
    }
    public void setHardwareVersion(String hardwareversion) {
        this.HardwareVersion = hardwareversion;
    }
    public String getHardwareVersion(){
        return this.HardwareVersion;
    }
    public void setSoftwareVersion(String softwareversion) {
        this.SoftwareVersion = softwareversion;
    }

    public String getSoftwareVersion() {
        return this.SoftwareVersion;
    }
    public void setCameraFlag(String cameraflag){
        this.CameraFlag = cameraflag;
    }
    public String  getCameraFlag(){
        return this.CameraFlag;
    }
    public void setConfigTime(int configtime){
        this.ConfigTime = configtime;
    }
    public int getConfigTime(){
        return this.ConfigTime;
    }
    public void setSupportStatus(int supportstatus) {
        this.SupportStatus = supportstatus;
    }
    public int getSupportStatus(){
        return this.SupportStatus;
    }


    public void setSignature(String signature){
        this.Signature = signature;
    }
    public String getSignature(){
        return this.Signature;
    }
    /**
     * Logs all nine fields on one line, separated by two spaces, under the same tag as DBAdapter's
     * debug output.
     */
    public void Println(){
        String info = getDevTypeId()+"  "+getManufacturer()+"  "+getMobileModel()+"  "+getHardwareVersion()+"  "+getSoftwareVersion()+"  "+getCameraFlag()+"  "+getConfigTime()+"  "+getSupportStatus()+"  "+getSignature();
        Log.d("xiangy", "DeviceData:"+info);
    }


    /**
     * Reports no special contents such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
