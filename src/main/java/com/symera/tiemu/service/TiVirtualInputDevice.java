/*
 * Models a networked virtual keypad as an input device that always reports itself as a joystick
 * and keeps the connection it was registered on.
 */
package com.symera.tiemu.service;

import com.symera.tiemu.emuhelper.TiInputDevice;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiVirtualInputDevice extends TiInputDevice {
	private int nameIndex;
	@TiFieldAnnotation(id=2)
	public int id;
	@TiFieldAnnotation(id=1)
	public String name;
	@TiFieldAnnotation(id=3)
	public String desc;
	private TiConnection conn;//每个设备都有一个for Ti协议通信的连接

	public TiVirtualInputDevice(){
	}
	public TiVirtualInputDevice(int id,String name,String desc,TiConnection conn){
		this.id=id;
		this.name=name;
		this.desc=desc;
		this.conn=conn;
	}
	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		String s=null;
		// A nameIndex above 1 is appended to the name, so name "Pad" with nameIndex 3 gives
		// "Pad3"; 0 or 1 leaves the name unchanged.
		if (nameIndex>1) {
			s=name+nameIndex;
		}
		else {
		    s=name;
		}
		return s;
	}

	@Override
	public String getDescriptor() {
		return desc;
	}

	@Override
	public boolean isJoyStick() {
		return true;
	}
	public TiConnection getConn(){
		return this.conn;
	}
	public void setConn(TiConnection conn){
		this.conn=conn;
	}
	public void keepAlive(){
		// A device built with the no-arg constructor has no connection until setConn, so the
		// keep-alive is skipped then.
		if (conn!=null) {
			conn.keepAlive();
		}
	}
	/**
	 * Stores the argument in nameIndex, which only getName reads, and leaves id untouched.
	 */
	public void setId(int i){
		this.nameIndex=i;
	}
}
