/*
 * Keeps an ordered list of byte arrays, each wrapped in the inner Data holder, for the verify and
 * seal calls that take a Recipient. Indexes follow the order of add.
 */
package org.ixbelor.security.pki;

import java.util.ArrayList;
import java.util.List;

/**
 * @description:Received data class
 *  contains add(),get(),getAll(),size(),isEmpty(),remove()。
 *  Receive data storage container
 */
public class Recipient {
	
	private List list = new ArrayList();

	public Recipient() {}

    class Data {         
    	private byte[] data; 
    	public Data (byte[] data) { 
    		// A null argument throws NullPointerException here at data.length.
    		this.data = new byte[data.length];
    		// The caller's array itself is stored, not a copy, so later changes to it show through
    		// get and getAll.
    		this.data = data; 
        } 
    	public byte[] getData () { 
            return this.data; 
        }      
    }
    
    public void add(byte[] data) {
    	list.add(new Data(data));
    }
    
    public byte[] get(int i) { 
    	Data data = (Data) list.get(i);
        return data.getData();
    } 
    
    /**
     * Builds a new outer array but fills it with the stored arrays themselves. An empty list gives
     * a zero-length array.
     */
    public byte[][] getAll() {
    	int size = list.size();
    	byte[][] rs = new byte[size][];
    	for(int i = 0; i < size; i++) {
    		byte[] data = get(i);
    		rs[i] = data;
    	}
    	return rs;
    }
    
    public int size() {
    	return list.size();
    }
    
    /**
     * Shifts every later entry down by one index.
     */
    public void remove(int i){
    	list.remove(i);
    }
    
    public boolean isEmpty(){
    	return list.isEmpty();
    }
}
