package cn.xiaoneng.model;

/**
 * One phrase of the phrase book read from a &lt;label id&gt;text&lt;/label&gt; element.
 */
public class PhraseItem {

	private String labelId;
	/**
	 * response holds the phrase text. labelId has a setter but no getter here.
	 */
	private String response;

	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
