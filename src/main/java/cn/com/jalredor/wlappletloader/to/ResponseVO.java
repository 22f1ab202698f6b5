/*
 * Serializable reply that carries an array of class-file entries, a user map and a file read time,
 * each with a plain getter and setter.
 */
package cn.com.jalredor.wlappletloader.to;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 响应对象
 *
 */
public class ResponseVO implements Serializable{
	
	/**
	 * A fixed UID, so serialized instances deserialize only against a class declaring this same
	 * value.
	 */
	private static final long serialVersionUID = 8711497356631146198L;
	
	
	private ClassFileVO[] fileVOs = null; //文件VO集合
	
	private HashMap userMap = null;
	
	private long readFileTime = 0; //读取文件的时间
	
	
    public ResponseVO() {
    	
    }
    

	public ClassFileVO[] getFileVOs() {
		return fileVOs;
	}

	public void setFileVOs(ClassFileVO[] fileVOs) {
		this.fileVOs = fileVOs;
	}

	public long getReadFileTime() {
		return readFileTime;
	}

	public void setReadFileTime(long readFileTime) {
		this.readFileTime = readFileTime;
	}


	public HashMap getUserMap() {
		return userMap;
	}


	public void setUserMap(HashMap userMap) {
		this.userMap = userMap;
	}

}
