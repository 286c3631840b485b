/*
 * A serializable repair request with text, an image path string, a state, an assigned worker,
 * three timestamps and a rating. No field is persisted. State gives each stage a message and a
 * display label. ListResult is the HttpModel response type for a list of requests.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class RepairItemCommand implements Serializable {
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImagePaths() {
		return imagePaths;
	}

	public void setImagePaths(String imagePaths) {
		this.imagePaths = imagePaths;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public UserCommand getPropertyWorker() {
		return propertyWorker;
	}

	public void setPropertyWorker(UserCommand propertyWorker) {
		this.propertyWorker = propertyWorker;
	}

	public Date getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(Date submitTime) {
		this.submitTime = submitTime;
	}

	public Date getProcessTime() {
		return processTime;
	}

	public void setProcessTime(Date processTime) {
		this.processTime = processTime;
	}

	public Date getDoneTime() {
		return doneTime;
	}

	public void setDoneTime(Date doneTime) {
		this.doneTime = doneTime;
	}

	public String getProcessMessage() {
		return processMessage;
	}

	public void setProcessMessage(String processMessage) {
		this.processMessage = processMessage;
	}

	public boolean isEvaluated() {
		return evaluated;
	}

	public void setEvaluated(boolean evaluated) {
		this.evaluated = evaluated;
	}

	public String getRateMessage() {
		return rateMessage;
	}

	public void setRateMessage(String rateMessage) {
		this.rateMessage = rateMessage;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	private String title;
	private String content;
	/**
	 * A single String, not a list, so any separator format is decided by whoever fills it.
	 */
	private String imagePaths;
	/**
	 * One of submit, process or done.
	 */
	private State state;
	private UserCommand propertyWorker;
	private Date submitTime;
	private Date processTime;
	private Date doneTime;
	private String processMessage;
	/**
	 * Kept apart from rating, so a request can report not evaluated while rating still holds the
	 * float default 0.
	 */
	private boolean evaluated;
	private String rateMessage;
	private float rating;

	public static class ListResult extends HttpModel<List<RepairItemCommand>>{

	}

	/**
	 * Constants are declared in stage order submit, process, done, so ordinal() and values()
	 * follow that order.
	 */
	public enum State {
		/**
		 * submit is the only stage with an empty message; callers that show getMessage get nothing
		 * for it.
		 */
		submit("", "提交中"),
		process("感谢您的回馈，我们已经安排相关人员进行维护和处理。", "解决中"),
		done("该问题已解决，点击此处选择满意度。感谢您的支持。", "已解决");

		public String getMessage() {
			return message;
		}

		public String getLabel() {
			return label;
		}

		State(String message, String label) {
			this.message = message;
			this.label = label;
		}

		private String message;
		private String label;
	}
}
