package cn.xiaoneng.tchatui.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.tchatui.tracking.SessionInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The face (emoji) set of the chat. It ships as res/raw/xn_faces.txt, one face a line: its code,
 * e.g. "[smile]", a space, and the name of its drawable. In text a face travels as its code and is
 * shown as its picture.
 */
public class FaceManager {

	private static final int PAGE_SIZE = 20;
	/**
	 * A code is a bracketed run with no bracket inside it. In "a[smile]b" it matches "[smile]",
	 * and in "[[x]]" it matches only "[x]".
	 */
	private static final Pattern CODE = Pattern.compile("\\[[^\\[\\]]+\\]");

	private static FaceManager instance;

	/**
	 * Pages for the face panel: up to 20 faces (SessionInfo: state = drawable id, name = code),
	 * padded with blank entries, then the delete key (state = face_del_icon).
	 */
	public List<List<SessionInfo>> faceGroups = new ArrayList<List<SessionInfo>>();

	private Map<String, Integer> faces = new LinkedHashMap<String, Integer>();

	public static FaceManager getInstance() {
		if (instance == null) {
			instance = new FaceManager();
		}
		return instance;
	}

	/**
	 * Reads the face list once; later calls do nothing.
	 */
	public synchronized void load(Context context) {
		// The face map doubles as the loaded flag, so a file that yields no faces is read again on
		// the next call.
		if (!faces.isEmpty()) {
			return;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(AppResources.RawRes.xn_faces), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Only lines of exactly "code name" count. Blank lines and lines with extra words
				// are skipped.
				String[] parts = line.trim().split("\\s+");
				if (parts.length != 2) {
					continue;
				}
				int resId = context.getResources().getIdentifier(parts[1], "drawable", context.getPackageName());
				// getIdentifier gives 0 when no drawable has that name, and such a face is left
				// out.
				if (resId != 0) {
					// If a code appears twice, the later drawable wins but the face keeps its
					// first place in the order.
					faces.put(parts[0], resId);
				}
			}
			reader.close();
		} catch (Exception e) {
			Logger.error("FaceManager # load # ", e.toString());
		}
		// Pages follow file order, since the map is a LinkedHashMap. 45 faces give three pages of
		// 21 entries: 20, 20, and 5 faces plus 15 blanks, each ending with the delete key.
		List<SessionInfo> page = null;
		for (Map.Entry<String, Integer> face : faces.entrySet()) {
			if (page == null) {
				page = new ArrayList<SessionInfo>();
			}
			page.add(newEntry(face.getValue(), face.getKey()));
			if (page.size() == PAGE_SIZE) {
				closePage(page);
				page = null;
			}
		}
		if (page != null) {
			closePage(page);
		}
	}

	private void closePage(List<SessionInfo> page) {
		while (page.size() < PAGE_SIZE) {
			page.add(newEntry(0, ""));
		}
		page.add(newEntry(AppResources.DrawableRes.face_del_icon, ""));
		faceGroups.add(page);
	}

	private SessionInfo newEntry(int resId, String code) {
		SessionInfo entry = new SessionInfo();
		entry.setState(resId);
		entry.setName(code);
		return entry;
	}

	/**
	 * The text with every known face code shown as its picture.
	 */
	public SpannableString getFaceSpannable(Context context, String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		addFaces(context, builder);
		return new SpannableString(builder);
	}

	/**
	 * One face: its code, shown as the picture resId.
	 */
	public SpannableString getFaceSpannable(Context context, int resId, String code) {
		SpannableString spannable = new SpannableString(code);
		spannable.setSpan(newImageSpan(context, resId), 0, code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * The text with its faces shown, and the word that starts with matchStr (up to the next space)
	 * underlined, since a tap on such a text reports that word.
	 */
	public SpannableStringBuilder addFaces(Context context, String text, String matchStr) {
		SpannableStringBuilder builder = addFaces(context, new SpannableStringBuilder(text));
		int start = matchStr == null || matchStr.length() == 0 ? -1 : text.indexOf(matchStr);
		if (start >= 0) {
			int end = text.indexOf(" ", start);
			builder.setSpan(new UnderlineSpan(), start, end < 0 ? text.length() : end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	/**
	 * Puts the pictures over the face codes in builder, keeping its other spans, and returns it.
	 */
	public SpannableStringBuilder addFaces(Context context, SpannableStringBuilder builder) {
		load(context);
		// Matching runs on a copy of the text. setSpan leaves the characters unchanged, so the
		// match offsets stay valid.
		Matcher matcher = CODE.matcher(builder.toString());
		while (matcher.find()) {
			// Codes not in the face set stay as plain text.
			Integer resId = faces.get(matcher.group());
			if (resId != null) {
				builder.setSpan(newImageSpan(context, resId), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/**
	 * Faces are drawn at 20 dp, about the height of a line of chat text.
	 */
	private ImageSpan newImageSpan(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		// At density 3 this is 60 px square.
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		drawable.setBounds(0, 0, size, size);
		return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
	}
}
