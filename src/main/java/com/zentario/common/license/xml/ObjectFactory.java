package com.zentario.common.license.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in this package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _License_QNAME = new QName(
			"http://www.license-vendor.example/license", "license");

	public ObjectFactory() {
	}

	public SignatureType createSignatureType() {
		return new SignatureType();
	}

	public LicenseType createLicenseType() {
		return new LicenseType();
	}

	public AttributeType createAttributeType() {
		return new AttributeType();
	}

	/**
	 * Wraps a LicenseType as the root license element. A null scope makes it a global element
	 * declaration.
	 */
	@XmlElementDecl(namespace = "http://www.license-vendor.example/license", name = "license")
	public JAXBElement<LicenseType> createLicense(LicenseType value) {
		return new JAXBElement<LicenseType>(_License_QNAME, LicenseType.class,
				null, value);
	}

}
