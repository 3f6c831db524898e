package com.zentario.common.util;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import java.io.File;

public class XmlUtil {

	private XmlUtil() {
	}

	/**
	 * Reads the XML file into an object of the JAXB-annotated class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T loadXmlFromFile(Class<T> clazz, String path) throws JAXBException {
		return (T) JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(new File(path));
	}
}
