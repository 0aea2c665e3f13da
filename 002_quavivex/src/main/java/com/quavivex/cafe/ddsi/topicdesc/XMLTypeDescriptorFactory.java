/*
 * Produces an XML description of an IDL type by building a TypesMap from its TypeCode and writing
 * the types module by module in dependency order. Any failure is logged and yields null.
 */
package com.quavivex.cafe.ddsi.topicdesc;

import com.quavivex.cafe.ddsi.utils.Loggers;

import java.lang.reflect.Method;
import java.util.Set;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.IDLEntity;
import org.slf4j.Logger;

public class XMLTypeDescriptorFactory {

	private static final Logger LOG = Loggers.LOGGER_TYPE_DESC;

	public static String createDescriptor(Class<? extends IDLEntity> type) {
		String result = null;
		try {
			// The TypeCode comes from the companion class named after the type plus Helper,
			// through its static type() method; when that class is missing, only a warning is
			// logged.
			final Class<?> helperClass = type.getClassLoader().loadClass(type.getName() + "Helper");
			final Method typeMethod = helperClass.getMethod("type");
			final TypeCode tc = (TypeCode) typeMethod.invoke(null);
			result = createDescriptor(tc);
		} catch (ClassNotFoundException e) {
			LOG.warn("{}. It's required to generate the topic type description.", e.toString());
		} catch (Exception e) {
			LOG.error("Internal error creating type descriptor for {} : {}", type, e.getMessage());
			LOG.debug("Exception creating type descriptor", e);
		}
		return result;
	}

	public static String createDescriptor(TypeCode tc) {
		String result = null;
		try {
			LOG.debug("Create type descriptor for {}", tc.id());
			TypesMap typesMap = new TypesMap();
			typesMap.fillWith(tc);
			LOG.trace("TypesMap for {} :\n{}", tc, typesMap);
			final XMLWriter xmlWriter = new XMLWriter();
			xmlWriter.writeStart();
			// Each round picks the module with the most independent types and drains it;
			// extraction frees dependents in other modules for later rounds.
			while (! typesMap.isEmpty()) {
				final String module = typesMap.getModuleWithMoreIndependentTypes();
				writeIndenpendentTypesForModule(module, typesMap, xmlWriter);
			}
			xmlWriter.writeEnd();
			result = xmlWriter.getXMLString();
			LOG.debug("Type descriptor for {} : {}", tc.id(), result);
		} catch (Exception e) {
			LOG.error("Internal error creating type descriptor for {} : {}", tc, e.getMessage());
			LOG.debug("Exception creating type descriptor", e);
		}
		return result;
	}

	private static void writeIndenpendentTypesForModule(String module, TypesMap typesMap, XMLWriter xmlWriter) throws Exception {
		LOG.trace("Treat module {}", module);
		xmlWriter.switchToModule(module);
		Set<TypeCode> independentTypes = typesMap.extractIndependentTypesFromModule(module);
		// Extraction repeats until a pass returns nothing, because freeing one batch can make more
		// types of the same module independent.
		while(!independentTypes.isEmpty()) {
			for (TypeCode tc : independentTypes) {
				LOG.trace("   write XML for {}", tc);
				xmlWriter.writeTypeDef(tc);
			}
			independentTypes = typesMap.extractIndependentTypesFromModule(module);
		}
	}

}
