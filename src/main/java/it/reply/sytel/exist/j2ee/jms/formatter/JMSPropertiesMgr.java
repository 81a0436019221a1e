/*
 * Keeps an ordered list of named, typed JMS properties and stamps them onto messages.
 * init(Configuration) replaces the list with the JMSProperty children, while init(name, value,
 * type) appends one entry without clearing. set(message) applies every entry in insertion order
 * through setObjectProperty, so a repeated name ends with the value of its last entry. The
 * accepted type names are String, Boolean, Byte, Short, Int, Long, Float and Double.
 */
package it.reply.sytel.exist.j2ee.jms.formatter;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.configuration.XMLConfigException;

import java.util.Iterator;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * Gestrione properties for JMS Message
 *
 */
public class JMSPropertiesMgr {
    protected class JMSProperty {
        private Object value = null;
        private String name = "";

        // Initialize the property object with values passed as argument
        public JMSProperty(String nameS, Object valueS, String type) {
            name = nameS;
            // The casts only check that the value already has the named type; for example
            // ("retries", "3", "Int") throws ClassCastException because a String is not an
            // Integer.
            if (type.equals("String")) {
                value = (String) valueS;
            } else if (type.equals("Boolean")) {
                value = (Boolean) valueS;
            } else if (type.equals("Byte")) {
                value = (Byte) valueS;
            } else if (type.equals("Short")) {
                value = (Short) valueS;
            } else if (type.equals("Int")) {
                value = (Integer) valueS;
            } else if (type.equals("Long")) {
                value = (Long) valueS;
            } else if (type.equals("Float")) {
                value = (Float) valueS;
            } else if (type.equals("Double")) {
                value = (Double) valueS;
            } else {
                // This is unchecked, so it is not reported as the XMLConfigException that
                // init(name, value, type) declares.
                throw new IllegalArgumentException("Invalid value for attribute 'type' " + type);
            }
        }

        // Initialize the property object reading values from Configuration
        public JMSProperty(Configuration configuration) throws ConfigurationException {
            String sValue = null;
            name = configuration.get("@name");
            // The type defaults to String. The value is parsed, so type Int with value "42"
            // becomes Integer 42, and "abc" throws NumberFormatException rather than
            // ConfigurationException.
            String type = configuration.get("@type", "String");
            sValue = configuration.get("@value");
            if (type.equals("String")) {
                value = new String(sValue);
            } else if (type.equals("Boolean")) {
                // Yields true only for "true" in any letter case; any other text gives false.
                value = new Boolean(sValue);
            } else if (type.equals("Byte")) {
                value = new Byte(sValue);
            } else if (type.equals("Short")) {
                value = new Short(sValue);
            } else if (type.equals("Int")) {
                value = new Integer(sValue);
            } else if (type.equals("Long")) {
                value = new Long(sValue);
            } else if (type.equals("Float")) {
                value = new Float(sValue);
            } else if (type.equals("Double")) {
                value = new Double(sValue);
            } else {
                throw new ConfigurationException("Invalid value for attribute 'type': " + type);
            }
        }

        // Set the property in the Message //
        public void set(javax.jms.Message message) throws JMSException {
            // setObjectProperty accepts only String and boxed primitives, which are exactly what
            // both constructors produce.
            message.setObjectProperty(name, value);
        }

        public String toString() {
            return "Name: " + name + " - value: " + value;
        }
    }

    // properties as vector of JMSProperty object //
    private Vector properties = new Vector();

    // Reading Properties from Configuration and put them in Vector //
    public void init(Configuration configuration) throws ConfigurationException {
        Configuration[] jmsPropertiesConfiguration = configuration.getSubConfigurations("JMSProperty");
        // Clearing first makes repeated init calls replace the list rather than add to it; if a
        // property fails midway, the entries before it stay.
        clearProperties();
        if (jmsPropertiesConfiguration != null && jmsPropertiesConfiguration.length > 0) {
            for (int i = 0; i < jmsPropertiesConfiguration.length; i++) {
                JMSProperty property = new JMSProperty(jmsPropertiesConfiguration[i]);
                properties.add(property);
            }
        }
    }

    // Reading Properties from arguments and put them in Vector //
    public void init(String name, Object value, String type) throws XMLConfigException {
        JMSProperty property = new JMSProperty(name, value, type);
        // Duplicates are not checked; a later entry with the same name overrides an earlier one
        // when set runs.
        properties.add(property);
    }

    // Clean the properties vector //
    public void clearProperties() {
        properties.clear();
    }

    // Set the properties in the Message //
    public void set(javax.jms.Message message) throws JMSException {
        for (Iterator i = properties.iterator(); i.hasNext();) {
            JMSProperty property = (JMSProperty) i.next();
            property.set(message);
        }
    }
}
