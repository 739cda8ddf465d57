/*
 * Scans the template content for placeholders, replaces each match in order, and copies the text
 * between matches unchanged. first decides whether a path names a head field or an entry column,
 * and format turns each value into text.
 */
package kd.scm.pds.common.noticetpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 默认公告模板渲染：模板内容（content）中的 {实体$字段} 换成源单表头该字段的值；
 * {实体$分录.字段} 换成源单（调用方裁剪后的副本）该分录各行该字段的值，按行序以“、”连接。
 * 实体不是源单或字段不存在的占位符原样保留
 */
public class PdsNoticeTplDefaultPlugin implements IPdsNoticeInterface {

	/**
	 * Group 1 is the entity name and group 2 a path of word characters and dots. For example,
	 * {sou_inquiry$materialentry.qty} gives sou_inquiry and materialentry.qty.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([\\w]+)\\$([\\w.]+)\\}");

	@Override
	public String decorateContent(PdsNoticeTplContext context) {
		String content = context.getNoticeTpl().getString("content");
		if (content == null) {
			return "";
		}
		DynamicObject srcBill = context.getSrcBill();
		String entity = srcBill.getDataEntityType().getName();
		Matcher matcher = PLACEHOLDER.matcher(content);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String field = matcher.group(2);
			String value = null;
			// A placeholder for another entity keeps value null and stays in the output as
			// written.
			if (entity.equals(matcher.group(1))) {
				DynamicProperty property = first(srcBill.getDataEntityType(), field);
				if (property != null && !property.isEntry()) {
					// Values are HTML-escaped, so a name containing < or & is shown as text and
					// not read as markup.
					value = StringEscapeUtils.escapeHtml(format(srcBill.get(field)));
				} else if (property != null && field.indexOf('.') > 0) {
					// When the first path segment is an entry, the text after the first dot names
					// the column read from every row.
					String rowField = field.substring(field.indexOf('.') + 1);
					DynamicProperty rowProperty = first(property.getItemType(), rowField);
					if (rowProperty != null && !rowProperty.isEntry()) {
						List<String> values = new ArrayList<>();
						for (DynamicObject row : srcBill.getDynamicObjectCollection(property.getName())) {
							values.add(StringEscapeUtils.escapeHtml(format(row.get(rowField))));
						}
						// An entry with no rows yields an empty string, and that still replaces
						// the placeholder.
						value = String.join("、", values);
					}
				}
			}
			// quoteReplacement keeps $ and backslashes in values literal; otherwise
			// appendReplacement would read them as group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * 路径首段对应的属性，不存在时为 null
	 */
	private DynamicProperty first(DynamicObjectType type, String path) {
		int dot = path.indexOf('.');
		// Only the first segment is looked up. For example, materialentry.qty looks up
		// materialentry.
		return type.getProperties().get(dot > 0 ? path.substring(0, dot) : path);
	}

	/**
	 * 基础资料取名称，日期取 yyyy-MM-dd
	 */
	private String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getString("name");
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
		}
		if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so 1E+3 prints as 1000.
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}
}
