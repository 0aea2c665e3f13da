/*
 * Builds an XML type description for an IDL-generated topic class, or returns null when it cannot.
 * describe gets the class's CORBA TypeCode through its generated Helper. buildDescriptor loads
 * that TypeCode and every type it reaches into a TypeDependencyMap. writeModule then drains the
 * map one module at a time into a TypeCodeXmlWriter, so each type is written after the types it
 * depends on.
 */
package com.quavivex.cafe.ddsi.topicdesc;

import com.quavivex.cafe.ddsi.utils.Loggers;

import java.lang.reflect.Method;
import java.util.Set;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.IDLEntity;
import org.slf4j.Logger;

public final class TopicTypeDescriptors
{
	private final static Logger LOG = Loggers.typedescLogger;
	
    public static String describe(Class<? extends IDLEntity> topicClass) {
    	try {

			ClassLoader loader = topicClass.getClassLoader();
			// The IDL Java mapping gives the class named after the topic plus "Helper" a static
			// no-argument type(); it is loaded through the topic's own class loader.
			Class<?> helper = loader.loadClass(topicClass
					.getName() + "Helper");
			Method type_method = helper.getMethod("type", new Class[] {});
			Object callResult = type_method.invoke(null, new Object[] {});
			TypeCode tc = (TypeCode) callResult;
			return buildDescriptor(tc);

		} catch (ClassNotFoundException e) {
			// A missing helper is only a warning, and the method falls through to return null.
			LOG.warn("{}. It's required to generate the topic type description.", e.toString());
		} catch (Exception e) {
			LOG.error("Internal error creating type descriptor for {} : {}", topicClass, e.getMessage());
			LOG.debug("Exception creating type descriptor", e);
		}
        return null;
    }
    
    private static String buildDescriptor(TypeCode tc) {
    	try {
    		LOG.debug("Create type descriptor for {}", tc.id());
    		final TypeDependencyMap typesMap = new TypeDependencyMap();
    		typesMap.addTypeCode(tc);
    		
    		LOG.trace("TypesMap for {} :\n{}", tc, typesMap);
    		
    		final TypeCodeXmlWriter writer = new TypeCodeXmlWriter();
    		
    		writer.beginMetaData();

    		// Each round takes the module with the most leaf types; the loop ends only once every
    		// module has been removed from the map.
    		while (!typesMap.isEmpty()) {
    		     String module = typesMap.largestLeafModule();
    		     writeModule(module, typesMap, writer);
    		    }
    		  
    		  writer.endMetaData();
    		  String xml = writer.getXml();
    		  LOG.debug("Type descriptor for {} : {}", tc.id(), xml);            
    		  return xml;

    	} catch (Exception e) {
    		LOG.error("Internal error creating type descriptor for {} : {}", tc, e.getMessage());
    		LOG.debug("Exception creating type descriptor", e);
    		return null;
    	}

    } // private static String buildDescriptor(TypeCode tc)
    
    private static void writeModule(String module, TypeDependencyMap typesMap,
			final TypeCodeXmlWriter writer) throws Exception {
		LOG.trace("Treat module {}", module);
		writer.switchScope(module);
		// Removing a batch of leaves unlinks them, which can turn other nodes of this module into
		// leaves, so removeModule is called again until it returns an empty set.
		for (Set<TypeCode> primitives = typesMap.removeModule(module); !primitives.isEmpty(); primitives = typesMap
				.removeModule(module)) {
			for (TypeCode tcLeaf : primitives) {
				LOG.trace("   write XML for {}", tcLeaf);
				writer.appendTypeCode(tcLeaf);
			}
		}
	} // private static void writeModule(String module, TypeDependencyMap typesMap, final TypeCodeXmlWriter writer) throws Exception

    
}
