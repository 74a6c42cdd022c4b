package cn.xiaoneng.model;

/**
 * One consultation type (a leaf of the tree) read from a &lt;label id&gt;text&lt;/label&gt;
 * element: its id and its text. level is the element's XML depth.
 */
public class Label {

	private String labelId;
	private String consult;
	/**
	 * level is only stored. This class has no getter for it.
	 */
	private int level;

	public String getLabelId() {
		return labelId;
	}

	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}

	public String getConsult() {
		return consult;
	}

	public void setConsult(String consult) {
		this.consult = consult;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
