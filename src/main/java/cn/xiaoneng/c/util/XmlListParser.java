/*
 * Reads XML through an Android pull parser in UTF-8 and builds quick-reply or consult-type models
 * from it. parseGroups yields a flat list of groups with their labels, and parseGroupTree nests
 * groups by element depth and attaches labels to the innermost open group. flattenChildren takes
 * the top-level groups of such a tree and lists the direct subgroups and labels of each. Both
 * parsers close the input stream when they finish, and on any exception they return the groups
 * built so far.
 */
package cn.xiaoneng.c.util;

import android.util.Xml;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.model.ConsultTypeGroup;
import cn.xiaoneng.model.Label;
import cn.xiaoneng.model.PhraseGroup;
import cn.xiaoneng.model.PhraseItem;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 将xml文件解析为快捷回复列表
 */
public class XmlListParser {

	/**
	 * 将XML文件解析为快捷回复列表
	 * 
	 * @param inputStream
	 *            待解析的输入流
	 * @param topNodeOfXml
	 *            要解析的XML文件的根节点
	 * @return 快捷回复列表，参数无效时返回空
	 */
	public static ArrayList<PhraseGroup> parseGroups(InputStream inputStream,
			String topNodeOfXml) {
		Logger.info("XmlUtil # readFastReplyToList # inputStream: "
				+ inputStream + "; topNodeOfXml: " + topNodeOfXml);
		if (inputStream == null || topNodeOfXml == null
				|| "".equals(topNodeOfXml)) {
			return null;
		}
		XmlPullParser pullParser = Xml.newPullParser();
		ArrayList<PhraseGroup> categoryGroups = new ArrayList<PhraseGroup>();
		PhraseGroup categoryGroup = null;
		ArrayList<PhraseItem> labelList = null;
		try {
			pullParser.setInput(inputStream, "UTF-8");
			int event = pullParser.getEventType(); // 获取当前事件类型
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String nodeName = pullParser.getName();
					// Elements named like the root are skipped, and that match is case-sensitive,
					// while group and label are matched ignoring case.
					if (!topNodeOfXml.equals(nodeName)) {
						if ("group".equalsIgnoreCase(nodeName)) {
							// Each group element starts a fresh PhraseGroup that stays current
							// until the next group element, and the check below ignores labels
							// that come before any group.
							categoryGroup = new PhraseGroup();
							categoryGroup.setGroupId(pullParser
									.getAttributeValue(null, "id"));
							categoryGroup.setGroupName(pullParser
									.getAttributeValue(null, "name"));
						} else if (categoryGroup != null
								&& "label".equalsIgnoreCase(nodeName)) {
							if (labelList == null) {
								labelList = new ArrayList<PhraseItem>();
							}
							PhraseItem label = new PhraseItem();
							label.setLabelId(pullParser.getAttributeValue(null,
									"id"));
							// nextText reads the label's text and leaves the parser on the label's
							// END_TAG, which the loop's next() then steps over, so that END_TAG
							// never reaches the END_TAG case.
							label.setResponse(pullParser.nextText().toString());
							labelList.add(label);
							// The group holds the same list object, and groupCode becomes the
							// label count so far, so after three labels it is "3".
							categoryGroup.setLabels(labelList);
							categoryGroup.setGroupCode(String
									.valueOf(labelList.size()));

						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Label END_TAGs are consumed by nextText, so for a group whose children are
					// only labels, its own END_TAG adds it once with all of them. A group without
					// labels is never added, because labelList stays null.
					if (labelList != null) {
						categoryGroups.add(categoryGroup);
						labelList = null;
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return categoryGroups;
	}

	/**
	 * 根据xml文件构建分组的树形结构
	 * 
	 * @param inputStream
	 *            解析的数据来源输入流
	 * @param topNodeOfXml
	 *            XML的根节点名
	 * @return 返回构建好的树形结构，参数无效时返回空
	 */
	public static ArrayList<ConsultTypeGroup> parseGroupTree(
			InputStream inputStream, String topNodeOfXml) {
		// 参数合法性检查
		if (inputStream == null || topNodeOfXml == null
				|| "".equals(topNodeOfXml)) {
			return null;
		}

		XmlPullParser pullParser = Xml.newPullParser();
		ArrayList<ConsultTypeGroup> groups = new ArrayList<ConsultTypeGroup>();
		ConsultTypeGroup group = null;
		ConsultTypeGroup rootGroup = null;
		ArrayList<Label> labels = null;
		// 用来保存当前遍历的分组的父分组及根分组到当前分组的所有祖先分组
		ArrayList<ConsultTypeGroup> ancestorGroups = new ArrayList<ConsultTypeGroup>();
		// preLevel holds the depth of the last group or other non-label start tag, and it is -1
		// after a label or any END_TAG. A START_TAG is handled only when its depth is at least
		// preLevel.
		int preLevel = -1;
		try {
			// 循环遍历XML节点
			pullParser.setInput(inputStream, "UTF-8");
			int event = pullParser.getEventType(); // 获取当前事件类型
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// 获取xml文件中当前节点
					String nodeName = pullParser.getName();
					// 获取当前节点的层级,为处理更多级分组提供统一结构
					int depLevel = pullParser.getDepth();
					// 处理根据节点
					if (depLevel == 2) {
						// Depth 2 is a direct child of the root element, so a new top-level entry
						// begins and the current group and ancestor chain of the previous one are
						// dropped.
						if (group != null) {
							group = null;
							rootGroup = null;
						}
						if (!ancestorGroups.isEmpty()) {
							ancestorGroups.clear();
						}
					}//if(depLevel == 2)
					// 只处理层级不低于上一记录层级的节点
					if (depLevel >= preLevel) {
						if (!nodeName.equalsIgnoreCase(topNodeOfXml)) {
							if ("group".equalsIgnoreCase(nodeName)) {
								// ancestorGroups keeps only the open group of each level above this
								// one, so a group hangs under its own parent, not an earlier sibling.
								while (ancestorGroups.size() > depLevel - 2) {
									ancestorGroups.remove(ancestorGroups.size() - 1);
								}
								if (depLevel >= 3 && !ancestorGroups.isEmpty()) {
									// For example, a group at depth 4 takes ancestorGroups.get(1),
									// the group opened at depth 3.
									group = ancestorGroups.get(depLevel - 3);
								}
								ConsultTypeGroup subGroup = new ConsultTypeGroup();
								subGroup.setGroupId(pullParser.getAttributeValue(null, "id"));
								subGroup.setGroupName(pullParser.getAttributeValue(null, "name"));
								// The level equals depLevel, so a top-level group records 2.
								subGroup.setLevel(pullParser.getDepth());
								subGroup.setSubGroups(new ArrayList<ConsultTypeGroup>());
								subGroup.setLabels(new ArrayList<Label>());
									// Above depth 2, group is the parent picked from
									// ancestorGroups, which is the last group opened at depth
									// depLevel - 1.
									if (depLevel > 2) {
										// 将子分组加入父分组
										ArrayList<ConsultTypeGroup> subGroups = group
												.getSubGroups();
										subGroups.add(subGroup);
										group.setSubGroups(subGroups);
									}// (depLevel > 2)
									if (depLevel == 2) {
										rootGroup = subGroup;
									}
								// 保存祖先分组信息
								ancestorGroups.add(subGroup);
								group = subGroup;
								preLevel = depLevel;
							} else if ("label".equalsIgnoreCase(nodeName)) {
								// A label outside any group has no group to join and is skipped.
								if (group == null) {
									// This break leaves the switch, so a label directly under the
									// root is neither attached nor recorded by the groups.add
									// below.
									break;
								}
								// 更新处理根节点label的special情况
								if (depLevel >= 3 && !ancestorGroups.isEmpty()) {
									// depLevel - 3 indexes the label's own group in ancestorGroups; a
									// depth-3 label goes to the top-level group.
									group = ancestorGroups.get(depLevel - 3);
								}
								labels = group.getLabels();
								Label label = new Label();
								label.setLabelId(pullParser.getAttributeValue(null, "id"));
								// nextText consumes the label's END_TAG, so preLevel is reset
								// explicitly below rather than by the END_TAG case.
								label.setConsult(pullParser.nextText());
								label.setLevel(depLevel);
								labels.add(label);
								group.setLabels(labels);
								preLevel = -1;
							} else {
								preLevel = depLevel;
							}
						} else {
							preLevel = depLevel;
						}
					}
					// Each depth-2 start tag that is not cut short by the label break adds one
					// entry: the new top-level group, or null when the element is not a group,
					// because rootGroup was cleared above.
					if(depLevel == 2){
						groups.add(rootGroup);
					}
					break;
				case XmlPullParser.END_TAG:
					// Any closing tag clears preLevel, so the next start tag is handled at any
					// depth.
					preLevel = -1;
					break;
				}//switch
				event = pullParser.next();
			}//while
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return groups;
	}

	/**
	 * 提取列表中每个分组的直接子分组及labels
	 * 
	 * @param list
	 *            树形结构中一级分组所在的列表;
	 * @return 每个分组对应一个列表，包含其子分组及labels
	 */
	public static ArrayList<ArrayList<Object>> flattenChildren(
			ArrayList<? extends Object> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		ArrayList<ArrayList<Object>> subList = new ArrayList<ArrayList<Object>>();
		ArrayList<Object> children = new ArrayList<Object>();
		ArrayList<ConsultTypeGroup> subGroups;
		ArrayList<Label> labels;

		// Elements that are not ConsultTypeGroup get no entry, so result positions match list
		// positions only when every element is a group.
		for (int i = 0; i < list.size(); i++) {
			Object object = list.get(i);
			if (object instanceof ConsultTypeGroup) {
				ConsultTypeGroup group = (ConsultTypeGroup) object;
				subGroups = group.getSubGroups();
				labels = group.getLabels();
				// If any group has neither subgroups nor labels set, the whole result is null, not
				// just that group's entry.
				if (subGroups == null && labels == null) {
					return null;
				}
				// Subgroups come first, then labels, and a group with both lists empty still gets
				// an empty entry.
				children = new ArrayList<Object>();
				if (!subGroups.isEmpty()) {
					for (ConsultTypeGroup categoryGroup : subGroups) {
						children.add(categoryGroup);
					}
				}
				if (!labels.isEmpty()) {
					for (Label label : labels) {
						children.add(label);
					}
				}
				subList.add(children);
			}
		}
		return subList;
	}

}
