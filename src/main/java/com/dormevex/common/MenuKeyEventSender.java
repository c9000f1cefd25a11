package com.dormevex.common;

public class MenuKeyEventSender {
	public void execute() { }
}
