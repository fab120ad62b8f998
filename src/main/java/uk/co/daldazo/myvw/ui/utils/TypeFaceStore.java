/*
 * Process-wide cache of Typeface objects loaded from asset font paths, reached through a lazily
 * created singleton. getCustomTypeFace serves cached faces and loads missing ones through
 * createTypeFace, which stores only successful loads and falls back to the default font.
 * getTypefacePath maps a style value to one of the path constants.
 */
package uk.co.daldazo.myvw.ui.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class TypeFaceStore {

	public static final String TEXT_REGULAR = "fonts/VWText-Regular.otf";
	public static final String TEXT_BOLD = "fonts/VWText-Bold.otf";
	public static final String HEAD_REGULAR = "fonts/VWHead-Regular.otf";
	public static final String HEAD_BOLD = "fonts/VWHead-Bold.otf";
	public static final String TEXT_REGULAR_ITALIC = "fonts/VWText-RegularItalic.otf";
	private static TypeFaceStore instance;
	/**
	 * Static, so the map is shared through the single instance for the life of the process.
	 */
	private static Map<String, Typeface> typefacesMap;
	private final String DEFAULT_FONT;

	private TypeFaceStore() {
		DEFAULT_FONT = TypeFaceStore.TEXT_REGULAR;
		if (typefacesMap == null) typefacesMap = new HashMap<>();
	}

	public static synchronized TypeFaceStore getInstance() {

		if (instance == null) {
			synchronized (TypeFaceStore.class) {
				if (instance == null) {
					instance = new TypeFaceStore();
				}
			}
		}

		return instance;
	}

	public Typeface getCustomTypeFace(Context context, String fontPath) {
		if (!TextUtils.isEmpty(fontPath)) {
			// A null or empty path loads DEFAULT_FONT through createTypeFace without first looking
			// in the map.
			return typefacesMap.containsKey(fontPath) ? typefacesMap.get(fontPath) : createTypeFace(context, fontPath);
		} else {
			return createTypeFace(context, DEFAULT_FONT);
		}
	}

	private Typeface createTypeFace(Context context, String fontPath) {
		Typeface typeFace;
		try {
			typeFace = Typeface.createFromAsset(context.getAssets(), fontPath);
			// Only a successful load is cached, so a path that fails is tried again on every call
			// and gets the default face each time.
			typefacesMap.put(fontPath, typeFace);
		} catch (Exception e) {
			typeFace = Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT);
		}

		return typeFace;
	}

	public String getTypefacePath(int paintFlag) {
		String typefacePath;
		switch (paintFlag) {
			case Typeface.NORMAL: {
				typefacePath = TEXT_REGULAR;
				break;
			}
			case Typeface.BOLD: {
				typefacePath = TEXT_BOLD;
				break;
			}
			case Typeface.ITALIC: {
				// The italic style maps to the head regular font, and bold italic maps to the head
				// bold font.
				typefacePath = HEAD_REGULAR;
				break;
			}
			case Typeface.BOLD_ITALIC: {
				typefacePath = HEAD_BOLD;
				break;
			}
			// A style value of 4 maps to the regular italic text font.
			case 4: {
				typefacePath = TEXT_REGULAR_ITALIC;
				break;
			}
			default: {
				typefacePath = TEXT_REGULAR;
				break;
			}
		}
		return typefacePath;
	}
}
