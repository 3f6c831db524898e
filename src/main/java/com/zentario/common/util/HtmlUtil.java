package com.zentario.common.util;

import java.util.Map;

public class HtmlUtil {

	private HtmlUtil() {
	}

	/**
	 * An HTML page whose form posts the parameters as hidden fields to url as soon as it loads.
	 */
	public static String getPostFormHtml(String url, Map<String, String> parameters) {
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"></head>\n");
		sb.append("<body onload=\"document.forms[0].submit()\">\n");
		sb.append("<form method=\"post\" action=\"").append(escape(url)).append("\">\n");
		if (parameters != null) {
			for (Map.Entry<String, String> e : parameters.entrySet()) {
				sb.append("<input type=\"hidden\" name=\"").append(escape(e.getKey())).append("\" value=\"")
						.append(escape(e.getValue())).append("\"/>\n");
			}
		}
		sb.append("</form>\n</body></html>");
		return sb.toString();
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
