/*
 * Holds one upload form field: a field name plus either in-memory bytes with a file name, or a
 * File. The constructor used decides which of these stay null.
 */
package com.zendarel.sdk.http;

import java.io.File;

/**
 * 所需要上传的文件参数
 */
public class FileParameter {

    private byte[] data;
    private String fileName;
    private File file;
    private String name;
    
    
    public FileParameter(String name,byte[] data,String fileName){
        this.name = name;
        this.data = data;
        this.fileName = fileName;
        
    }
    
    /**
     * Leaves data and fileName null; only the field name and file are set.
     */
    public FileParameter(String name,File file){
    	this.name = name;
        this.file = file;

    }
       
    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }

    public String getName() {
        return name;
    }

	public File getFile() {
		return file;
	}
    
    

}
