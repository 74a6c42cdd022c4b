package cn.xiaoneng.c.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.xiaoneng.model.ConsultTypeGroup;
import cn.xiaoneng.model.Label;
import cn.xiaoneng.model.PhraseGroup;
import cn.xiaoneng.model.PhraseItem;
import cn.xiaoneng.model.ReceptionUser;
import cn.xiaoneng.model.TransferPlatform;
import cn.xiaoneng.model.TransferUser;
import cn.xiaoneng.t2d.parse.JsonParser;

/**
 * The lists behind the chat's tools, as the parsers read what the server sends: the consultation types and
 * the phrase book (XML files the login downloads) and the transfer list (JSON of the T2D push).
 */
@RunWith(RobolectricTestRunner.class)
public class ListParsersTest {

	/** Each group keeps its own sub-groups and labels, at every level, however many siblings came before it. */
	@Test
	public void consultationTypesKeepTheirTree() {
		// The root tag name is passed in; each label belongs to the nearest group around it, at
		// any depth.
		ArrayList<ConsultTypeGroup> tree = XmlListParser.parseGroupTree(stream("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<consulttype>\n <group id=\"1\" name=\"售前\">\n  <group id=\"11\" name=\"价格\"><label id=\"111\">询价</label></group>\n"
				+ "  <group id=\"12\" name=\"物流\">\n   <group id=\"121\" name=\"国内\"><label id=\"1211\">运费</label></group>\n"
				+ "   <group id=\"122\" name=\"国际\"><label id=\"1221\">关税</label><label id=\"1222\">清关</label></group>\n"
				+ "   <label id=\"123\">时效</label>\n  </group>\n  <label id=\"13\">其他</label>\n </group>\n"
				+ " <group id=\"2\" name=\"售后\"><label id=\"21\">退换货</label></group>\n</consulttype>\n"), "consulttype");
		// Label 123 follows group 国际 inside 物流 and still belongs to 物流; label 13 likewise belongs
		// to 售前.
		assertEquals("[售前[价格[111询价] 物流[国内[1211运费] 国际[1221关税 1222清关] 123时效] 13其他] 售后[21退换货]]", tree(tree));
	}

	/** A label outside any group is skipped, and the groups after it stay. */
	@Test
	public void consultationTypeLabelOutsideAGroupIsSkipped() {
		// Label 9 sits right under the root, between the two groups.
		ArrayList<ConsultTypeGroup> tree = XmlListParser.parseGroupTree(stream("<consulttype><group id=\"1\" name=\"售前\"><label id=\"11\">询价</label></group>"
				+ "<label id=\"9\">其他</label><group id=\"2\" name=\"售后\"><label id=\"21\">退换货</label></group></consulttype>"), "consulttype");
		assertEquals("[售前[11询价] 售后[21退换货]]", tree(tree));
	}

	/** Each group keeps its own phrases (its code is their number); a group without any is left out. */
	@Test
	public void phraseBookGroupsKeepTheirOwnPhrases() {
		// The &amp; entity comes back as &, and group 空 has no labels.
		ArrayList<PhraseGroup> groups = XmlListParser.parseGroups(stream("<replymessage>\n"
				+ " <group id=\"1\" name=\"问候\">\n  <label id=\"11\">【欢迎】您好 &amp; 欢迎</label>\n  <label id=\"12\">请稍等</label>\n </group>\n"
				+ " <group id=\"2\" name=\"空\"></group>\n <group id=\"3\" name=\"售后\"><label id=\"31\">【退换】七天</label></group>\n"
				+ "</replymessage>"), "replymessage");
		List<String> shown = new ArrayList<>();
		for (PhraseGroup group : groups) {
			for (PhraseItem phrase : group.getLabels()) {
				shown.add(group.getGroupName() + "(" + group.getGroupCode() + ") " + phrase.getResponse());
			}
		}
		// A group's code is its number of phrases, not its id: 问候 has id 1 and two phrases, so its
		// code is 2.
		assertEquals(List.of("问候(2) 【欢迎】您好 & 欢迎", "问候(2) 请稍等", "售后(1) 【退换】七天"), shown);
	}

	/** Numbers are read as text, null entries are skipped, and empty lists are none. */
	@Test
	public void transferListShapes() {
		// A number such as grouptotalrate 8 comes back as the text "8"; the null site between the
		// two is skipped.
		ArrayList<TransferPlatform> sites = JsonParser.parseTransferPlatforms(0, "[{\"siteid\":\"kf_1000\",\"sitename\":\"示例商城\",\"groups\":["
				+ "{\"groupid\":\"1\",\"groupname\":\"售前组\",\"grouptotalrate\":8,\"groupload\":\"2\",\"usernum\":1,\"userlist\":"
				+ "[{\"userid\":\"kf_1000_ISME9754_T2D_seller2\",\"username\":\"seller2\",\"userload\":3,\"usertotalrate\":\"5\"}]},"
				+ "{\"groupid\":\"2\",\"groupname\":\"夜班\",\"usernum\":0,\"userlist\":[]}]}, null, {\"siteid\":\"kf_2000\",\"sitename\":\"分店\",\"groups\":[]}]");
		assertEquals(2, sites.size());
		ReceptionUser sales = sites.get(0).getGroups().get(0);
		TransferUser agent = sales.getUserList().get(0);
		assertEquals(List.of("示例商城", "1", "售前组", "8", "2", "kf_1000_ISME9754_T2D_seller2", "seller2", "3", "5"),
				List.of(sites.get(0).getSiteName(), sales.getGroupId(), sales.getGroupName(), sales.getGroupTotalRate(), sales.getGroupLoad(),
						agent.getUserId(), agent.getUserName(), agent.getUserLoad(), agent.getUserTotalRate()));
		// An empty userlist or groups array gives null, not an empty list.
		assertNull(sites.get(0).getGroups().get(1).getUserList());
		assertNull(sites.get(1).getGroups());
	}

	private static ByteArrayInputStream stream(String text) {
		// UTF-8 bytes, to match the encoding the first document declares.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The tree as "name[sub-groups labels]", a label as its id and name. */
	private static String tree(List<ConsultTypeGroup> groups) {
		List<String> shown = new ArrayList<>();
		for (ConsultTypeGroup group : groups) {
			List<String> children = new ArrayList<>();
			// The sub-tree's outer brackets are stripped so sub-groups sit among the labels; a
			// group with no sub-groups gets an empty entry.
			children.add(tree(group.getSubGroups()).replaceAll("^\\[|\\]$", ""));
			for (Label label : group.getLabels()) {
				children.add(label.getLabelId() + label.getConsult());
			}
			// trim drops the space that the empty entry leaves in front.
			shown.add(group.getGroupName() + "[" + String.join(" ", children).trim() + "]");
		}
		// List.toString joins with ", "; dropping the commas leaves single spaces, so names must
		// not contain commas.
		return shown.toString().replace(",", "");
	}
}
