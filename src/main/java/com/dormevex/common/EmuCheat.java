package com.dormevex.common;

public class EmuCheat {
	public void init(String romPath, boolean enable) { }
	public void uninit(boolean unused) { }
}
