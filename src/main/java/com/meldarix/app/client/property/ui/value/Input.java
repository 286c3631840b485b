/*
 * Pairs an EditText with a form key, so a screen can check that every field is filled and turn the
 * fields into request pairs.
 */
package com.meldarix.app.client.property.ui.value;

import android.widget.EditText;

import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class Input {

	private EditText editText;
	private String key;

    public Input() {
    }

    public Input(EditText editText, String key) {
		this.editText = editText;
		this.key = key;
	}
	
	public static List<BasicNameValuePair> getPairs(List<Input> inputs) {
		List<BasicNameValuePair> pairs = new ArrayList<>();
		// One pair per input, in list order, holding the field's current text.
		for (Input input : inputs) {
			pairs.add(new BasicNameValuePair(input.key, input.getValue()));
		}
		return pairs;
	}
	
	/**
	 * An empty list counts as complete; the first input without text returns false.
	 */
	public static boolean isCompleted(List<Input> inputs) {
		for (Input input : inputs) {
			if (!StringUtils.hasText(input.getValue())) {
				return false;
			}
		}
		return true;
	}
	
	private String getValue() {
		return editText.getText().toString();
	}

}
