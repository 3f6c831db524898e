/*
 * Converts metric records to and from a line text format and builds InfluxQL query strings over
 * stored measurements. The line format is provider.namespace.metric, optional sorted
 * comma-separated tags, comma-separated numeric fields and a trailing timestamp. Parsing walks
 * each line with parsePart and indexOfCharOrChar, which honour backslash escapes. Serialising goes
 * through toLine, concatenatedTags and concatenatedFields with the escape helpers. Query builders
 * add where(), which joins commonWhere tag conditions to timeSectionCondition time bounds. The
 * parsers and toLines share one per-thread StringBuilder and reset it on entry, so each copies out
 * its text before another of them runs on that thread.
 */
package com.zentario.metric;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MetricHelper {

    /**
     * Fraction-digit cap handed to the formatter below; digits beyond it are rounded away.
     */
    private static final int MAX_FRACTION_DIGITS = 340;
    /**
     * One NumberFormat per thread, since NumberFormat is not thread-safe. The English locale fixes
     * '.' as the decimal separator. Grouping is off, so 1234.5 prints as 1234.5 rather than
     * 1,234.5. The minimum of one fraction digit makes 3 print as 3.0.
     */
    private static final ThreadLocal<NumberFormat> NUMBER_FORMATTER =
            ThreadLocal.withInitial(() -> {
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
                numberFormat.setMaximumFractionDigits(MAX_FRACTION_DIGITS);
                numberFormat.setGroupingUsed(false);
                numberFormat.setMinimumFractionDigits(1);
                return numberFormat;
            });

    /**
     * Parses each line with fromLine and keeps only the ones it accepts, so malformed lines drop
     * out without failing the batch; an empty input gives an empty list.
     */
    public static List<CloudMetricData> fromLines(List<String> contents) {
        List<CloudMetricData> list = new ArrayList<>(contents.size());
        for (String line : contents) {
            CloudMetricData metricData = fromLine(line);
            if (metricData != null) {
                list.add(metricData);
            }
        }
        return list;
    }

    /**
     * Writes records one per line, each ending in a newline, into the per-thread builder. Records
     * with no single value, or flagged multi-field but with no field map, are skipped because
     * toLine reads those. toLine and its helpers never reset this builder, so text accumulates
     * across the loop; an empty list yields an empty string.
     */
    public static String toLines(List<CloudMetricData> datas) {
        StringBuilder sb = CACHED_STRINGBUILDERS.get();
        sb.setLength(0);
        for (CloudMetricData data : datas) {
            if ((!data.getMultiFields() && data.getValue() == null) ||
                    (data.getMultiFields() && data.getFields() == null)) {
                continue;
            }
            toLine(data, sb);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Result of a delimiter scan: the unescaped text collected before the delimiter and the
     * delimiter's index in the line; callers add one to that index to start the next scan.
     */
    private static class MetricPart {
        String part;
        int idx;

        public MetricPart(String part, int idx) {
            this.part = part;
            this.idx = idx;
        }
    }

    /**
     * Scan result that also records which of two delimiters ended the text, letting fromLine tell
     * a tag list from a field list.
     */
    private static class CharMetricPart extends MetricPart {
        private char ch;

        public CharMetricPart(char ch, String part, int idex) {
            super(part, idex);
            this.ch = ch;
        }
    }

    /**
     * Scans from fromIndex to the first unescaped ch. A backslash is dropped and the character
     * after it is kept literally. In a\.b.c with ch '.', the first dot is kept and the scan
     * returns text a.b with index 4. Returns null when the line ends before an unescaped ch.
     */
    private static MetricPart parsePart(String line, char ch, int fromIndex) {
        boolean escaping = false;
        StringBuilder sb = CACHED_STRINGBUILDERS.get();
        sb.setLength(0);
        for (int i = fromIndex; i < line.length(); i++) {
            if ('\\' == line.charAt(i) && !escaping) {
                escaping = true;
            } else {
                if (escaping) {
                    escaping = false;
                } else if (ch == line.charAt(i)) {
                    return new MetricPart(sb.toString(), i);
                }
                sb.append(line.charAt(i));
            }
        }
        return null;
    }

    /**
     * Same escaped scan as parsePart, but it stops at whichever of ch1 or ch2 comes first and
     * reports which one matched; fromLine uses it to end the metric name at either a tag comma or
     * the field space.
     */
    private static CharMetricPart indexOfCharOrChar(String line, char ch1, char ch2, int fromIndex) {
        boolean escaping = false;
        StringBuilder sb = CACHED_STRINGBUILDERS.get();
        sb.setLength(0);
        for (int i = fromIndex; i < line.length(); i++) {
            if ('\\' == line.charAt(i) && !escaping) {
                escaping = true;
            } else {
                if (escaping) {
                    escaping = false;
                } else if (ch1 == line.charAt(i) || ch2 == line.charAt(i)) {
                    return new CharMetricPart(line.charAt(i), sb.toString(), i);
                }
                sb.append(line.charAt(i));
            }
        }
        return null;
    }

    /**
     * Reads the number before the first comma, e.g. 12345,rest gives 12345. Returns null when
     * there is no comma or the comma is the first character. A non-numeric prefix throws
     * NumberFormatException to the caller.
     */
    public static Long getOldVersionPayloadTimestamp(String payload) {
        int idx = payload.indexOf(",");
        if (idx > 0) {
            return Long.valueOf(payload.substring(0, idx));
        }
        return null;
    }

    /**
     * format: provider.namespace.metric[,tagKey=tagValue]* fieldKey=fieldValue... timestamp
     */
    public static CloudMetricData fromLine(String line) {
        if (line == null) {
            return null;
        }
        try {
            // Worked example: aliyun.acs_ecs.cpu,host=h1 value=12.5 12345 gives provider aliyun,
            // namespace acs_ecs, metric cpu, tag host=h1, value 12.5 and time 12345. Any failure
            // is caught below and turns into a null result. This covers a missing dot, which makes
            // parsePart return null so the next dereference throws, and a non-numeric timestamp.
            line = line.trim();
            CloudMetricData metricData = new CloudMetricData();
            // Tags always start as an empty map, so the tag loop can put into it and a record
            // without tags still has a map.
            metricData.setTags(new HashMap<>());

            MetricPart part = parsePart(line, '.', 0);
            metricData.setProvider(part.part);

            part = parsePart(line, '.', part.idx + 1);
            metricData.setNamespace(part.part);

            // The metric name ends at a comma when tags follow, or at a space when fields follow
            // directly. part moves to that delimiter so the field scan starts after it. If neither
            // character occurs, part stays on the namespace dot and the field scan below finds no
            // space.
            CharMetricPart metricPart = indexOfCharOrChar(line, ',', ' ', part.idx + 1);
            if (metricPart != null) {
                metricData.setMetric(metricPart.part);
                part = metricPart;
                if (metricPart.ch == ',') {
                    //xxx.tags fields time
                    part = parsePart(line, ' ', metricPart.idx + 1);
                    String tags = part.part;
                    // Splitting uses plain commas and equals signs on the unescaped text; a pair
                    // that does not give exactly two pieces, such as a or a=b=c, is dropped.
                    String[] parts = tags.split(",");
                    for (String tag : parts) {
                        String[] tagParts = tag.split("=");
                        if (tagParts.length == 2) {
                            metricData.getTags().put(tagParts[0], tagParts[1]);
                        }
                    }
                }
            }
            // Fields run up to the next unescaped space; without one the line has no timestamp
            // section and is rejected.
            part = parsePart(line, ' ', part.idx + 1);
            if (part == null) {
                return null;
            }
            String valueStr = part.part;
            List<String> fields = Arrays.asList(valueStr.split(","));
            // A single field becomes the record's value whatever its key, which matches toLine
            // always writing it under the key value; a non-numeric value rejects the whole line.
            if (fields.size() == 1) {//one field
                String[] parts = fields.get(0).split("=");
                if (parts.length == 2) {
                    try {
                        metricData.setValue(Double.parseDouble(parts[1]));
                    } catch (NumberFormatException e) {
                        // 字符类型
                        metricData.setValue(null);
                        return null;
                    }
                }
            } else if (fields.size() > 1) {//multiple fields
                Map<String, Double> fieldMap = new HashMap<>();
                fields.forEach(f -> {
                    String[] parts = f.split("=");
                    if (parts.length == 2) {
                        try {
                            fieldMap.put(parts[0], Double.parseDouble(parts[1]));
                        } catch (NumberFormatException e) {
                            fieldMap.put(parts[0], null);
                        }
                    }
                });
                metricData.setMultiFields(true);
                metricData.setFields(fieldMap);
            }
            // Everything after the space that ended the fields must parse as a long; since the
            // line was trimmed, any extra trailing token makes this throw and the line yields
            // null.
            metricData.setTime(Long.parseLong(line.substring(part.idx + 1)));

            return metricData;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Writes one record into the caller's builder with no trailing newline. The escaped provider,
     * namespace and metric are joined by dots, followed by the tag section, then the fields, then
     * a space and the time.
     */
    public static void toLine(CloudMetricData data, StringBuilder sb) {
        escapeKey(sb, data.getProvider());
        sb.append(".");
        escapeKey(sb, data.getNamespace());
        sb.append(".");
        escapeKey(sb, data.getMetric());

        concatenatedTags(sb, data.getTags());

        // Non-null fields are written in the map's iteration order, each followed by a comma, and
        // the last comma is then removed. If every field is null, nothing is written and the
        // previous character is the tag section's space, so nothing is deleted.
        if (data.getMultiFields()) {
            for (Map.Entry<String, Double> entry : data.getFields().entrySet()) {
                if (entry.getValue() != null) {
                    concatenatedFields(sb, entry.getKey(), entry.getValue());
                    sb.append(",");
                }
            }
            if (sb.charAt(sb.length() - 1) == ',') {
                sb.deleteCharAt(sb.length() - 1);
            }
        } else {
            // A single value always goes under the key value, which fromLine ignores when reading
            // it back; a null value writes no field at all.
            concatenatedFields(sb, "value", data.getValue());
        }
        sb.append(" ").append(data.getTime());
    }

    /**
     * 标签按Key的字典顺序排序后输出。
     */
    private static void concatenatedTags(StringBuilder sb, Map<String,String> tags) {
        // Sorting the keys makes the same tags produce the same text whatever order the HashMap
        // iterates in.
        if (tags != null) {
            List<String> keys = new ArrayList<>(tags.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                sb.append(',');
                escapeKey(sb, key);
                sb.append('=');
                // Trailing backslashes are removed because escapeKey leaves backslashes in place,
                // and parsePart would read a final one as escaping the following comma or space.
                String value = trimBackslash(tags.get(key));
                escapeKey(sb, value);
            }
        }
        // This space always separates the measurement and tags from the fields, even when the tag
        // map is null or empty.
        sb.append(' ');
    }
    /**
     * Strips every trailing backslash, so a value ending in two backslashes loses both;
     * backslashes elsewhere stay, and null is returned unchanged.
     */
    public static String trimBackslash(String str) {
        while (str != null && str.endsWith("\\")) {
            str = str.substring(0, str.length() - "\\".length());
        }
        return str;
    }

    /**
     * Writes key=value, or nothing when the value is null. Double, Float and BigDecimal use the
     * thread-local formatter, so a Double 2 becomes 2.0. Other numbers get an i suffix, so Integer
     * 5 becomes 5i. Strings are quoted with backslash and quote escaped, and anything else uses
     * its toString.
     */
    private static void concatenatedFields(StringBuilder sb, String field, Object value) {
        if (value == null) {
            return;
        }
        escapeKey(sb, field);
        sb.append('=');
        if (value instanceof Number) {
            if (value instanceof Double ||
                    value instanceof Float ||
                    value instanceof BigDecimal) {
                sb.append(NUMBER_FORMATTER.get().format(value));
            } else {
                sb.append(value).append('i');
            }
        } else if (value instanceof String) {
            String stringValue = (String) value;
            sb.append('"');
            escapeField(sb, stringValue);
            sb.append('"');
        } else {
            sb.append(value);
        }
    }

    /**
     * Puts a backslash before space, comma and equals sign, the delimiters of the line format. The
     * case labels fall through, so the character itself is always appended, e.g. a b becomes a\ b.
     * Backslashes and dots are written unchanged.
     */
    static void escapeKey(final StringBuilder sb, final String key) {
        for (int i = 0; i < key.length(); i++) {
            switch (key.charAt(i)) {
                case ' ':
                case ',':
                case '=':
                    sb.append('\\');
                default:
                    sb.append(key.charAt(i));
            }
        }
    }

    /**
     * Escapes backslash and double quote for text written between double quotes, again relying on
     * fall-through to append the character after its backslash.
     */
    static void escapeField(final StringBuilder sb, final String field) {
        for (int i = 0; i < field.length(); i++) {
            switch (field.charAt(i)) {
                case '\\':
                case '\"':
                    sb.append('\\');
                default:
                    sb.append(field.charAt(i));
            }
        }
    }

    /**
     * Returns a new string with backslash and double quote escaped, for measurement, key and
     * dimension names placed between double quotes in queries; the extra capacity leaves room for
     * a few escapes.
     */
    private static String escapeIdentifier(final String identifier) {
        StringBuilder sb = new StringBuilder(identifier.length() + 8);
        for (int i = 0; i < identifier.length(); i++) {
            char c = identifier.charAt(i);
            if (c == '\\' || c == '\"') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // 查询条件中单引号字符串的转义
    static void escapeQuotedValue(final StringBuilder sb, final String value) {
        // Besides backslash and double quote, the single quote is escaped, since it delimits
        // values in where conditions, e.g. it's becomes it\'s.
        for (int i = 0; i < value.length(); i++) {
            switch (value.charAt(i)) {
                case '\\':
                case '\"':
                case '\'':
                    sb.append('\\');
                default:
                    sb.append(value.charAt(i));
            }
        }
    }

    /**
     * Builds a single-value record from the metric's name, provider and namespace; tags are not
     * set here.
     */
    public static CloudMetricData create(Metric metric,
                                         long timestamp, double value) {
        CloudMetricData metricData = new CloudMetricData();
        metricData.setMetric(metric.getName());
        metricData.setProvider(metric.getProvider());
        metricData.setNamespace(metric.getNamespace());
        metricData.setTime(timestamp);
        metricData.setValue(value);
        return metricData;
    }

    /**
     * Same as the basic create, then replaces the tags with a one-entry map.
     */
    public static CloudMetricData create(Metric metric,
                                         long timestamp, double value, String tagName, String tagValue) {
        CloudMetricData metricData = create(metric, timestamp, value);
        metricData.setTags(new HashMap<>(1));
        metricData.getTags().put(tagName, tagValue);
        return metricData;
    }

    private static final int DEFAULT_STRING_BUILDER_SIZE = 1024;
    /**
     * Per-thread reusable builder that starts at 1024 characters and keeps any growth for later
     * calls on the same thread; every user resets its length to zero first.
     */
    private static final ThreadLocal<StringBuilder> CACHED_STRINGBUILDERS =
            ThreadLocal.withInitial(() -> new StringBuilder(DEFAULT_STRING_BUILDER_SIZE));

    /**
     * Returns the number after the last space, e.g. a.b.c value=1.0 12345 gives 12345. Returns
     * null for a null payload, no space, a space only at the first position, or a non-numeric
     * tail.
     */
    public static Long getPayloadLastTimestamp(String payload) {
        if (payload != null) {
            int lastIdx = payload.lastIndexOf(' ');
            if (lastIdx > 0) {
                try {
                    String lastTimestamp = payload.substring(lastIdx, payload.length());
                    return Long.valueOf(lastTimestamp.trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Selects raw values of one measurement, filtered by tags and by optional start and end times
     * in milliseconds.
     */
    public static String getInfluxRawQuery(String measurement, Map<String, Object> tags, Long ts, Long te) {
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("select value as value from \"").append(escapeIdentifier(measurement));
        queryStr.append("\"");
        queryStr.append(where(tags, ts, te));

        return queryStr.toString();
    }

    //get default average QUERY interval sample
    public static String getInfluxQuery(String measurement, Map<String, Object> tags, Long ts, Long te, Integer interval) {
        // Averages value per bucket of interval minutes, e.g. interval 5 gives group by time(5m).
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("select mean(value) as value from \"").append(escapeIdentifier(measurement));
        queryStr.append("\"");
        queryStr.append(where(tags, ts, te));
        queryStr.append(" group by time(" + interval + "m)");

        return queryStr.toString();
    }

    /**
     * Takes the last value per bucket of interval seconds, unlike getInfluxQuery, which buckets in
     * minutes.
     */
    public static String getInfluxQueryForSingleSnmp(String measurement, Map<String, Object> tags, Long ts, Long te, Integer interval) {
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("select last(value) as value from \"").append(escapeIdentifier(measurement));
        queryStr.append("\"");
        queryStr.append(where(tags, ts, te));
        queryStr.append(" group by time(" + interval + "s)");

        return queryStr.toString();
    }

    /**
     * Computes the caller's expression, which is placed into the select list as given, per bucket
     * of interval seconds; fill(0) reports empty buckets as 0.
     */
    public static String getInfluxQueryForMultipleSnmp(String measurement, String expression, Map<String, Object> tags, Long ts, Long te, Integer interval) {
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("select (" + expression + ") as value from \"").append(escapeIdentifier(measurement));
        queryStr.append("\"");
        queryStr.append(where(tags, ts, te));
        queryStr.append(" group by time(" + interval + "s)");
        queryStr.append(" fill(0)");

        return queryStr.toString();
    }

    /**
     * Looks back 30 days with no end bound. 30*24*60*60 is 2,592,000 in int arithmetic, and the
     * final 1000L makes the product 2,592,000,000 a long, which is above the int maximum of
     * 2,147,483,647.
     */
    public static String getInfluxLastQuery(String measurement, Map<String, Object> tags) {
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("select last(value) as value from \"").append(escapeIdentifier(measurement));
        queryStr.append("\"");
        queryStr.append(where(tags, System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L, null));

        return queryStr.toString();
    }

    /**
     * Covers the last 120 seconds in 30-second buckets and fills empty buckets with 0.
     */
    public static String getInfluxLastQueryForMultipleSnmp(String measurement, String expression, Map<String, Object> tags) {
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("select (" + expression + ") as value from \"").append(escapeIdentifier(measurement));
        queryStr.append("\"");
        queryStr.append(where(tags, System.currentTimeMillis() - 120 * 1000L, null));
        queryStr.append(" group by time(30s)");
        queryStr.append(" fill(0)");

        return queryStr.toString();
    }

    /**
     * Returns the last value for each distinct dimension value. It uses tag conditions only, with
     * no time bound, and has no where clause when no usable tags remain.
     */
    public static String getInfluxLastGroupQuery(String measurement, String dimensionName, Map<String, Object> tags) {
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("select \"" + escapeIdentifier(dimensionName) + "\",last(\"value\") as value from \"").append(escapeIdentifier(measurement));
        queryStr.append("\"");
        queryStr.append(commonWhere(tags));
        queryStr.append(" group by \"" + escapeIdentifier(dimensionName) + "\"");

        return queryStr.toString();
    }
    //全量聚合
    public static String getInfluxLastGroupQuery2(String measurement, String dimensionName, Map<String, Object> tags) {
        // Like getInfluxLastGroupQuery, but selects every column plus the last value under the
        // name last.
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("select *,last(\"value\") as last from \"").append(escapeIdentifier(measurement));
        queryStr.append("\"");
        queryStr.append(commonWhere(tags));
        queryStr.append(" group by \"" + escapeIdentifier(dimensionName) + "\"");

        return queryStr.toString();
    }

    /**
     * Joins tag conditions with or, skipping a teamId key in any letter case. Unlike commonWhere,
     * it returns the bare where keyword when nothing is added. String.valueOf turns a null value
     * into the text null.
     */
    public static String commonAnyWhere(Map<String, Object> tags) {
        StringBuilder sb = new StringBuilder(" where ");
        boolean or = false;
        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            if ("teamId".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            if (or) {
                sb.append("or ");
            }
            sb.append('"').append(escapeIdentifier(entry.getKey())).append('"');
            sb.append("='");
            escapeQuotedValue(sb, trimBackslash(String.valueOf(entry.getValue())));
            sb.append("' ");
            or = true;
        }

        return sb.toString();
    }

    /**
     * Joins conditions with and in map iteration order, e.g. host=h1 and region=r1 give where
     * "host"='h1' and "region"='r1' with trailing spaces. Returns an empty string when no
     * condition was written, which where() depends on.
     */
    public static String commonWhere(Map<String, Object> tags) {
        StringBuilder sb = new StringBuilder(" where ");
        boolean and = false;
        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            if ("teamId".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            if (and) {
                sb.append("and ");
            }
            sb.append('"').append(escapeIdentifier(entry.getKey())).append('"');
            sb.append("='");
            escapeQuotedValue(sb, trimBackslash(String.valueOf(entry.getValue())));
            sb.append("' ");
            and = true;
        }

        return and ? sb.toString() : "";
    }

    /**
     * The tag conditions and the time section under one where.
     */
    private static String where(Map<String, Object> tags, Long ts, Long te) {
        // With no tag conditions, the time text starts with and, which is replaced by where: empty
        // tags and a set ts give where time >= followed by the quoted time. With tags, the time
        // conditions follow the last tag's space. With neither, the result is empty and the query
        // has no filter.
        String where = commonWhere(tags) + timeSectionCondition(ts, te);
        return where.startsWith(" and ") ? " where " + where.substring(" and ".length()) : where;
    }

    /**
     * Each non-null bound becomes second-precision UTC text in single quotes prefixed by and, so
     * milliseconds are dropped; both null give an empty string. The formatter is created per call,
     * so no formatter state is shared between threads.
     */
    public static String timeSectionCondition(Long ts, Long te) {
        StringBuilder sb = new StringBuilder();

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (ts != null) {
            sb.append(" and time >= '" + fmt.format(new Date(ts)) + "' ");
        }
        if (te != null) {
            sb.append(" and time <= '" + fmt.format(new Date(te)) + "' ");
        }

        return sb.toString();
    }
}
