/*
 * Plain holder for one message-board record: client ID and name, content, post time, record ID,
 * and reply content and colour, each with a getter and setter that store and return values without
 * checks.
 */
package com.tortelix.dicall.bean;

public class MsgBoardInfo{
	private int ClientID;
	private String ClientName;
	private String Content;
	private String PostTime;
	/**
	 * RecID is an int like ClientID, while PostTime and the other fields stay strings, passed
	 * through unparsed.
	 */
	private int RecID;
	private String ReplyColor;
	private String ReplyContent;
	
	public int getClientID() {
		return ClientID;
	}
	public String getClientName() {
		return ClientName;
	}
	public String getContent() {
		return Content;
	}
	public String getPostTime() {
		return PostTime;
	}
	public int getRecID() {
		return RecID;
	}
	public String getReplyColor() {
		return ReplyColor;
	}
	public String getReplyContent() {
		return ReplyContent;
	}
	public void setClientID(int clientID) {
		ClientID = clientID;
	}
	public void setClientName(String clientName) {
		ClientName = clientName;
	}
	public void setContent(String content) {
		Content = content;
	}
	public void setPostTime(String postTime) {
		PostTime = postTime;
	}
	public void setRecID(int recID) {
		RecID = recID;
	}
	public void setReplyColor(String replyColor) {
		ReplyColor = replyColor;
	}
	public void setReplyContent(String replyContent) {
		ReplyContent = replyContent;
	}
}
