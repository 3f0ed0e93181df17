/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers over SPSSML documents: loading, the extractor service and its parameters, the
 * taxonomy, the difference of two documents and the alignment of type ids.
 */
public class SPSSMLUtils {

	/** the values of the status attribute in a difference document (compareSpssml) */
	public enum SPSSML_STATUS_FLAG {
		ADDED, MODIFIED, DELETED
	}

	/** reads a UTF-8 stream in IDREF mode */
	public static SPSSMLRawBean loadSPSSML(InputStream inputStream) throws SPSSMLHelperException {
		return loadSPSSML(inputStream, SPSSMLXercesReader.DescriptorRefMode.IDREF);
	}

	/** reads a UTF-8 stream in the given mode */
	public static SPSSMLRawBean loadSPSSML(InputStream inputStream, SPSSMLXercesReader.DescriptorRefMode mode)
			throws SPSSMLHelperException {
		SPSSMLRawBean bean = new SPSSMLRawBean();
		new SPSSMLXercesReader(mode).readSPSSML(
				new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)), bean);
		return bean;
	}

	/** the parameters of the EXTRACTOR text service, or an empty list when there is none */
	public static List<SPSSMLParametersBean> getExtractorParameters(SPSSMLRawBean bean) {
		SPSSMLTextServiceBean extractor = getServiceExtractor(bean);
		return extractor == null ? new ArrayList<SPSSMLParametersBean>() : extractor.getParameterss();
	}

	/** the text service named EXTRACTOR (any case), or null */
	public static SPSSMLTextServiceBean getServiceExtractor(SPSSMLRawBean bean) {
		for (SPSSMLTextServiceBean textService : bean.getTextServices()) {
			if (textService.getName().equalsIgnoreCase("EXTRACTOR")) {
				return textService;
			}
		}
		return null;
	}

	/** the first TAXONOMY lexGroup of the text models, or null */
	public static SPSSMLLexGroupBean getCategories(SPSSMLRawBean bean) {
		for (SPSSMLTextModelBean textModel : bean.getTextModels()) {
			for (SPSSMLLexGroupBean lexGroup : textModel.getLexGroups()) {
				if (lexGroup.getRole().equals("TAXONOMY")) {
					return lexGroup;
				}
			}
		}
		return null;
	}

	/**
	 * The difference of changed against ref: a document holding, inside their containers
	 * (textService, types, parameters, lexGroup, textModel, defGroups holding defGroups), only
	 * the items (type, param, tm, def, category, innermost defGroup) that were added, modified or
	 * deleted, each flagged in its status attribute. Items are matched by name (form for tm).
	 */
	public static SPSSMLRawBean compareSpssml(InputStream ref, InputStream changed) throws SPSSMLHelperException {
		SPSSMLRawBean refBean = loadSPSSML(ref);
		SPSSMLRawBean changedBean = loadSPSSML(changed);
		SPSSMLRawBean delta = new SPSSMLRawBean();
		delta.attrs.putAll(changedBean.attrs);
		diff(refBean, changedBean, delta);
		return delta;
	}

	/** adds to out the differences between the children of a and b; true if any */
	private static boolean diff(SPSSMLBean a, SPSSMLBean b, SPSSMLBean out) {
		Map<String, SPSSMLBean> before = byKey(a.children());
		Map<String, SPSSMLBean> after = byKey(b.children());
		boolean changed = false;
		for (Map.Entry<String, SPSSMLBean> e : after.entrySet()) {
			SPSSMLBean now = e.getValue();
			SPSSMLBean was = before.get(e.getKey());
			if (was == null) {
				flag(now, SPSSML_STATUS_FLAG.ADDED, out);
				changed = true;
			} else if (isContainer(was) || isContainer(now)) {
				SPSSMLBean copy = now.shallowCopy();
				boolean inside = diff(was, now, copy);
				boolean own = !was.attrsForWrite().equals(now.attrsForWrite());
				if (own) {
					copy.setAttr("status", SPSSML_STATUS_FLAG.MODIFIED.name());
				}
				if (inside || own) {
					out.addChild(copy);
					changed = true;
				}
			} else if (!was.writeToString().equals(now.writeToString())) {
				flag(now, SPSSML_STATUS_FLAG.MODIFIED, out);
				changed = true;
			}
		}
		for (Map.Entry<String, SPSSMLBean> e : before.entrySet()) {
			if (!after.containsKey(e.getKey())) {
				flag(e.getValue(), SPSSML_STATUS_FLAG.DELETED, out);
				changed = true;
			}
		}
		return changed;
	}

	private static void flag(SPSSMLBean bean, SPSSML_STATUS_FLAG flag, SPSSMLBean out) {
		bean.setAttr("status", flag.name());
		out.addChild(bean);
	}

	private static boolean isContainer(SPSSMLBean bean) {
		return bean instanceof SPSSMLRawBean || bean instanceof SPSSMLTypesBean
				|| bean instanceof SPSSMLTextServiceBean || bean instanceof SPSSMLParametersBean
				|| bean instanceof SPSSMLLexGroupBean || bean instanceof SPSSMLTextModelBean
				|| (bean instanceof SPSSMLDefGroupBean && !((SPSSMLDefGroupBean) bean).getDefGroups().isEmpty());
	}

	/** the children keyed by element and identifying attributes, a repeated key numbered */
	private static Map<String, SPSSMLBean> byKey(List<SPSSMLBean> children) {
		Map<String, SPSSMLBean> map = new LinkedHashMap<String, SPSSMLBean>();
		for (SPSSMLBean child : children) {
			String key = key(child);
			String unique = key;
			for (int n = 2; map.containsKey(unique); n++) {
				unique = key + "#" + n;
			}
			map.put(unique, child);
		}
		return map;
	}

	private static String key(SPSSMLBean b) {
		String e = b.element;
		if (b instanceof SPSSMLTextServiceBean || b instanceof SPSSMLParametersBean || b instanceof SPSSMLParamBean
				|| b instanceof SPSSMLDefBean || b instanceof SPSSMLCategoryBean) {
			return e + ":" + b.attr("name");
		}
		if (b instanceof SPSSMLTypesBean) {
			return e + ":" + b.attr("role");
		}
		if (b instanceof SPSSMLLexGroupBean) {
			return e + ":" + b.attr("role") + "|" + b.attr("lang") + "|" + b.attr("type") + "|" + b.attr("name");
		}
		if (b instanceof SPSSMLDefGroupBean) {
			return e + ":" + b.attr("role") + "|" + b.attr("lang") + "|" + b.attr("name");
		}
		if (b instanceof SPSSMLTypeBean) {
			return e + ":" + (b.attr("name") != null ? b.attr("name") : b.attr("id"));
		}
		if (b instanceof SPSSMLTermBean) {
			return e + ":" + (b.attr("f") != null ? b.attr("f") : b.attr("id"));
		}
		if (b instanceof SPSSMLTextModelBean) {
			return e;
		}
		return e + ":" + b.attrs;
	}

	/**
	 * Reads both documents and renumbers the type ids of the second so that a type name it shares
	 * with the first gets the first's id; its other types get new ids after the first's highest.
	 * References to the renumbered ids (yd@y, lexGroup@type, defGroup@types) follow.
	 */
	public static SPSSMLRawBean normalizeTypeIds(InputStream ref, InputStream toNormalize) throws SPSSMLHelperException {
		SPSSMLRawBean refBean = loadSPSSML(ref);
		SPSSMLRawBean bean = loadSPSSML(toNormalize);
		Map<String, String> idsByName = new HashMap<String, String>();
		int max = 0;
		for (SPSSMLTypesBean types : refBean.getTypess()) {
			for (SPSSMLTypeBean type : types.getTypes()) {
				if (type.getId() == null) {
					continue;
				}
				if (type.getName() != null && !idsByName.containsKey(type.getName())) {
					idsByName.put(type.getName(), type.getId());
				}
				max = Math.max(max, idNumber(type.getId()));
			}
		}
		Map<String, String> newIds = new HashMap<String, String>();
		for (SPSSMLTypesBean types : bean.getTypess()) {
			for (SPSSMLTypeBean type : types.getTypes()) {
				String newId = idsByName.get(type.getName());
				if (newId == null) {
					newId = SPSSMLTypeDescriptorBean.ID_PREFIX + (++max);
				}
				if (type.getId() != null && !newIds.containsKey(type.getId())) {
					newIds.put(type.getId(), newId);
				}
				type.setId(newId);
			}
		}
		List<SPSSMLBean> all = new ArrayList<SPSSMLBean>();
		SPSSMLXercesReader.collect(bean, all);
		for (SPSSMLBean b : all) {
			if (b instanceof SPSSMLTypeDescriptorBean) {
				renameRefs(b, "y", newIds);
			} else if (b instanceof SPSSMLLexGroupBean) {
				renameRefs(b, "type", newIds);
			} else if (b instanceof SPSSMLDefGroupBean) {
				renameRefs(b, "types", newIds);
			}
		}
		return bean;
	}

	/** the number of an id such as y12, or 0 */
	private static int idNumber(String id) {
		String digits = id.startsWith(SPSSMLTypeDescriptorBean.ID_PREFIX) ? id.substring(1) : id;
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** replaces each space-separated id of the attribute by its new id */
	private static void renameRefs(SPSSMLBean b, String attribute, Map<String, String> newIds) {
		String value = b.attr(attribute);
		if (value == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		String[] ids = value.split(" ", -1);
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];
			if (i > 0) {
				sb.append(' ');
			}
			String newId = newIds.get(id);
			sb.append(newId != null ? newId : id);
		}
		b.setAttr(attribute, sb.toString());
	}
}
