/*
 * A serializable pair of a class file name and its byte codes, both null until set; CoreTest sends
 * one inside a ResponseVO.
 */
package cn.com.jalredor.wlappletloader.to;

import java.io.Serializable;

/**
 * 类文件对象,一个文件名及其字节码
 *
 */
public class ClassFileVO implements Serializable {

	private static final long serialVersionUID = 3650481271840581283L;

	private String classFileName = null; //文件名称,如Test.class

	/**
	 * The array is stored and returned as given, without a copy.
	 */
	private byte[] byteCodes = null; //文件字节码

	public ClassFileVO() {

	}

	public String getClassFileName() {
		return classFileName;
	}

	public void setClassFileName(String classFileName) {
		this.classFileName = classFileName;
	}

	public byte[] getByteCodes() {
		return byteCodes;
	}

	public void setByteCodes(byte[] byteCodes) {
		this.byteCodes = byteCodes;
	}

}
