/*
 * Builds a dependency graph of the named IDL types reachable from one root TypeCode, so they can
 * be handed out with each type after the ones it depends on. Nodes are grouped by enclosing scope
 * and then keyed by repository id. fillWith walks the TypeCode tree through explore, registering
 * each referenced type and linking it to the type that uses it. Callers then repeatedly pick a
 * module and extract its types that have no remaining dependencies, which releases their
 * dependents for later passes until the map is empty.
 */
package com.quavivex.cafe.ddsi.topicdesc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

public class TypesMap {

	/**
	 * Graph node: dependencies must be emitted before this type, and dependents wait on it; both
	 * directions are updated together so freeDependents can unlink in one pass.
	 */
	private static class Type {
		private TypeCode tc;
		private Set<Type> dependencies = new LinkedHashSet<Type>();
		private Set<Type> dependents = new LinkedHashSet<Type>();

		public Type(TypeCode tc) {
			this.tc = tc;
		}

		public TypeCode getTypeCode() {
			return tc;
		}

		public String getScopedName() {
			return TypeCodeHelper.getFullScopedName(tc);
		}

		public void addDependency(Type dependency) {
			if (dependency != null) {
				// A type nested inside this one is not kept as a dependency; its own dependencies
				// are inherited instead, so the nested type goes out with its container.
				if (TypeCodeHelper.isChildOf(dependency.getTypeCode(), tc)) {
					for (Type dep : dependency.dependencies) {
						addDependency(dep);
					}
				} else {
					dependencies.add(dependency);
					dependency.dependents.add(this);
				}
			}
		}

		/**
		 * Used when this type is extracted: removes it from the pending set of each dependent,
		 * which can leave those dependents independent.
		 */
		public void freeDependents() {
			for (Type dependent : dependents) {
				dependent.dependencies.remove(this);
			}
			dependents.clear();
		}

		public boolean isIndependent() {
			return dependencies.isEmpty();
		}

		@Override
		public String toString() {
			return getScopedName() + "(" + dependencies.size() + "deps)";
		}
	}

	/**
	 * Maps the parent scope name (empty for top level) to a map from repository id to node;
	 * insertion order decides the order among equal candidates.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, Type>> modulesMap = new LinkedHashMap<String, LinkedHashMap<String, Type>>();

	/**
	 * Returns null for unnamed kinds and for types not yet registered, which explore takes as a
	 * signal to build a new node.
	 */
	private Type getType(TypeCode tc) {
		if(! TypeCodeHelper.hasName(tc)) {
			return null;
		}
		try {
			final Map<String, Type> moduleTypes = modulesMap.get(TypeCodeHelper.getParentScopedName(tc));
			if (moduleTypes == null) {
				return null;
			}
			return moduleTypes.get(tc.id());
		} catch (BadKind e) {
			throw new Error("Internal Error: getType() must not be called "
							+ "on a TypeCode without id: " + tc, e);
		}
	}

	private Type addType(Type t) {
		try {
			LinkedHashMap<String, Type> moduleTypes = modulesMap.get(TypeCodeHelper.getParentScopedName(t.getTypeCode()));
			if (moduleTypes == null) {
				moduleTypes = new LinkedHashMap<String, Type>();
				modulesMap.put(TypeCodeHelper.getParentScopedName(t.getTypeCode()), moduleTypes);
			}
			// If the id is already registered, the new node's dependencies are merged into the
			// stored node and the stored node is returned, so callers must use the result.
			Type existingType = moduleTypes.get(t.getTypeCode().id());
			if(existingType == null) {
				moduleTypes.put(t.getTypeCode().id(), t);
				existingType = t;
			} else {
				for (Type dep : t.dependencies) {
					existingType.addDependency(dep);
				}
			}
			return existingType;
		} catch (BadKind e) {
			throw new Error("Internal Error: addType() must not be called "
							+ "on a TypeCode without id: " + t.getTypeCode(), e);
		}
	}

	public boolean isEmpty() {
		return modulesMap.isEmpty();
	}

	/**
	 * Only the root is registered here; other named types are registered by addDependencyToType
	 * during exploration.
	 */
	public void fillWith(TypeCode tc) throws Exception {
		Type t = explore(tc);
		addType(t);
	}

	private Type explore(TypeCode tc) throws Exception {
		// Basic types, and kinds no case handles, yield null, which addDependencyToType ignores.
		if (TypeCodeHelper.isBasicType(tc)) {
			return null;
		}
		Type t = getType(tc);
		if (t != null) {
			return t;
		}
		switch(tc.kind().value()) {
			case TCKind._tk_struct:
				try {
					t = new Type(tc);
					for(int i = 0; i < tc.member_count(); i++) {
						Type member = explore(tc.member_type(i));
						addDependencyToType(member, t);
					}
				} catch(BadKind e) {
					throw new Exception("BadKind in member count for " + tc.id(), e);
				} catch(Bounds e) {
					throw new Exception("Bounds exception in member type for " + tc.id(), e);
				}
				break;
			case TCKind._tk_union:
				try {
					t = new Type(tc);
					final Type discriminator = explore(tc.discriminator_type());
					addDependencyToType(discriminator, t);
					for(int i = 0; i < tc.member_count(); i++) {
						Type member = explore(tc.member_type(i));
						addDependencyToType(member, t);
					}
				} catch(BadKind e) {
					throw new Exception("BadKind in member count for " + tc.id(), e);
				} catch(Bounds e) {
					throw new Exception("Bounds exception in member type for " + tc.id(), e);
				}
				break;
			case TCKind._tk_enum:
				t = new Type(tc);
				break;
			case TCKind._tk_sequence:
			// Sequences and arrays get no node; they resolve to their element type, so the
			// enclosing type depends directly on that type.
			case TCKind._tk_array:
				try {
					t = explore(tc.content_type());
				} catch (BadKind e) {
					throw new Exception("BadKind in alias content type for " + tc, e);
				}
				break;
			case TCKind._tk_alias:
				try {
					t = new Type(tc);
					final Type content = explore(tc.content_type());
					addDependencyToType(content, t);
				} catch (BadKind e) {
					throw new Exception("BadKind in alias content type for " + tc, e);
				}
				break;
			default:
		}

		return t;
	}

	private void addDependencyToType(Type dependency, Type dependentType) {
		if (dependency != null) {
			// Nested types stay out of the map and pass their dependencies to the container,
			// matching Type.addDependency.
			if (TypeCodeHelper.isChildOf(dependency.getTypeCode(), dependentType.getTypeCode())) {
				for (Type dep : dependency.dependencies) {
					dependentType.addDependency(dep);
				}
			} else {
				dependency = addType(dependency);
				dependentType.addDependency(dependency);
			}
		}
	}

	public String getModuleWithMoreIndependentTypes() {
		String bestModule = null;
		int bestScore = 0;
		for (Map.Entry<String, LinkedHashMap<String, Type>> moduleEntry : modulesMap.entrySet()) {
			int score = 0;
			for (Type t : moduleEntry.getValue().values()) {
				if (t.isIndependent()) {
					score++;
				}
			}
			// Because of >=, ties, including all-zero scores, go to the module iterated last:
			// scores 1, 3, 3 pick the third. The result is null only when the map is empty.
			if (score >= bestScore) {
				bestModule = moduleEntry.getKey();
				bestScore = score;
			}
		}
		return bestModule;
	}

	public Set<TypeCode> extractIndependentTypesFromModule(String module) {
		Set<TypeCode> result = new LinkedHashSet<TypeCode>();
		final Map<String, Type> moduleTypes = modulesMap.get(module);
		if (moduleTypes != null) {
			final Iterator<Map.Entry<String, Type>> it = moduleTypes.entrySet().iterator(); 
			while (it.hasNext()) {
				Map.Entry<String, Type> entry = it.next();
				if (entry.getValue().isIndependent()) {
					result.add(entry.getValue().getTypeCode());
					// Unlinking before removal can let types later in this same loop become
					// independent and be collected in this pass.
					entry.getValue().freeDependents();
					it.remove();
				}
			}
			// An emptied module is dropped so that isEmpty can eventually return true.
			if (moduleTypes.isEmpty()) {
				modulesMap.remove(module);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, LinkedHashMap<String, Type>> moduleEntry : modulesMap.entrySet()) {
			buf.append(moduleEntry.getKey()).append('\n');
			for (Type t : moduleEntry.getValue().values()) {
				buf.append("   ").append(t).append('\n');
			}
		}
		return buf.toString();
	}

}
