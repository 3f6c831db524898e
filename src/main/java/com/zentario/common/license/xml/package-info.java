/**
 * Binds the JAXB classes in this package to the license XML namespace, with qualified elements.
 */
@XmlSchema(namespace = "http://www.license-vendor.example/license", elementFormDefault = XmlNsForm.QUALIFIED)
package com.zentario.common.license.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
