/*
 * Keeps a dependency graph of the named IDL types reachable from a TypeCode, grouped by module
 * name and keyed by repository id, so they can be emitted leaves first. addTypeCode walks the
 * TypeCode through buildNode. buildNode makes nodes for structs, unions, enums and aliases, looks
 * through sequences and arrays to their element type, and ignores primitives. Each edge is stored
 * at both ends, as a dependency and as a dependent. A caller then alternates largestLeafModule and
 * removeModule; each removal returns the current leaves and unlinks them, so types that depended
 * only on them become leaves in turn.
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

public final class TypeDependencyMap {
	
	/**
	 * One named type with its outgoing edges (dependencies) and incoming edges (dependents). The
	 * sets keep insertion order, so output order follows the TypeCode walk.
	 */
	static final class TypeNode {

		private TypeCode typeCode;
		private Set<TypeNode> dependencies;
		private Set<TypeNode> dependents;

		public TypeNode(TypeCode tc) {
			dependencies = new LinkedHashSet<TypeNode>();
			dependents = new LinkedHashSet<TypeNode>();
			typeCode = tc;
		}

		public final TypeCode getTypeCode() {
			return typeCode;
		}

		@SuppressWarnings("unused")
		private String getScopedName() {
			return TypeCodeUtils.scopedName(typeCode);
		}

		public final void addDependency(TypeNode dep) {
			if (dep != null) {
				// A dependency declared inside this type gets no edge of its own; its dependencies
				// are pulled up recursively instead. If Outer holds a nested Inner that uses m2/X,
				// Outer ends up depending on m2/X.
				if (TypeCodeUtils.sameModule(dep.typeCode, typeCode)) {
					// dependency from a type in the same module => it's a
					// structural dependency
					// => transfer dep's first level interModule dependencies to
					// me
					for (TypeNode d : dep.dependencies) {
						addDependency(d);
					}
				} else {
					// Inter-module dependency
					dependencies.add(dep);
					dep.dependents.add(this);
				}
			}
		}

		/**
		 * Only removes this node from its dependents' dependency sets; its own dependencies still
		 * list it among their dependents.
		 */
		public final void unlink() {
			for (TypeNode n : dependents) {
				n.dependencies.remove(this);
			}
			dependents.clear();
		}

		public final boolean isLeaf() {
			return dependencies.isEmpty();
		}

		@Override
		public final String toString() {
			return TypeCodeUtils.scopedName(typeCode) + "(" + dependencies.size() + "deps)";
		}
	}

	/**
	 * Maps module name to (repository id to node), both in insertion order; a module entry exists
	 * only while it holds at least one node.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, TypeNode>> typesByModule = new LinkedHashMap<String, LinkedHashMap<String, TypeNode>>();

	public TypeDependencyMap() {
	}
	
	private TypeNode findNode(TypeCode typeCode) {
		if(!TypeCodeUtils.isStructured(typeCode)) return null;
      try {
		   LinkedHashMap<String, TypeNode> types = typesByModule.get(TypeCodeUtils.moduleName(typeCode));
		   // Only nodes already stored through addNode are found, not nodes still being built.
		   if(types == null) return null;
		   return types.get(typeCode.id());
      } catch(BadKind k) {
         // shouldn't happen since we won't call it with a typeCode without id
         throw new Error("Internal Error: getType() must not be called on a TypeCode without id: "+typeCode, k);
      }
	}
	
	private TypeNode addNode(TypeNode n) {
      try {
   	   LinkedHashMap<String, TypeNode> types = typesByModule.get(TypeCodeUtils.moduleName(n.getTypeCode()));
   	   if(types == null) {
   	      types = new LinkedHashMap<String, TypeNode>();
   	      typesByModule.put(TypeCodeUtils.moduleName(n.getTypeCode()), types);
   	   }
         // A second node for an already stored id is not stored. Its dependencies are merged into
         // the stored node, which is returned so that callers link to that instance.
         TypeNode prev = types.get(n.getTypeCode().id());
         // order-preserving merge of typeNodes may collide !!!
         if(prev == null) {
            types.put(n.getTypeCode().id(), n);
            return n;
         } else {
            for(TypeNode dep : n.dependencies) {
               prev.addDependency(dep);
            }
            return prev;
         }            
      } catch(BadKind k) {
         // shouldn't happen since we won't call it with a typeCode without id
         throw new Error("Internal Error: addType() must not be called on a TypeCode without id: "+n.getTypeCode(), k);
      }
	}
	
	public final boolean isEmpty() { return typesByModule.isEmpty(); }

	public final void addTypeCode(TypeCode tc) throws Exception {
		addNode(buildNode(tc));
	}

	private TypeNode buildNode(TypeCode tc) throws Exception {
	   if(TypeCodeUtils.isPrimitive(tc)) return null;
	   TypeNode current = this.findNode(tc);
	   // Reusing a stored node avoids walking a type again when several members refer to it.
	   if(current!=null) return current;
		switch (tc.kind().value()) {
			case TCKind._tk_struct:
				try {
					TypeNode n = new TypeNode(tc);
					for (int i = 0; i < tc.member_count(); i++) {
						linkDependency(buildNode(tc.member_type(i)), n);
					}
					current = n;
				} catch (BadKind e) { throw new Exception("BadKind in member count for " + tc.id(), e); 
				} catch (Bounds e) {throw new Exception("Bounds exception in member type for " + tc.id(), e);}
				break;
			case TCKind._tk_union:
				try {
					TypeNode n = new TypeNode(tc);
					linkDependency(buildNode(tc.discriminator_type()), n);
					for (int i = 0; i < tc.member_count(); i++) {
						linkDependency(buildNode(tc.member_type(i)), n);
					}
					current = n;
				} catch (BadKind e) { throw new Exception("BadKind in member count for " + tc.id(), e); 
				} catch (Bounds e) {throw new Exception("Bounds exception in member type for " + tc.id(), e);}
				break;
			case TCKind._tk_enum:
				current = new TypeNode(tc);
				break;
			case TCKind._tk_alias:
				try {
					TypeNode n = new TypeNode(tc);
					linkDependency(buildNode(tc.content_type()), n);
					current = n;
				} catch (BadKind e) { throw new Exception(
						"BadKind in alias content type for " + tc, e);
				}
				break;
			case TCKind._tk_sequence:
			case TCKind._tk_array:
				try {
					// Sequences and arrays get no node. The owner links straight to the element's
					// node, or to nothing when the element is primitive.
					current = buildNode(tc.content_type());
				} catch (BadKind e) { throw new Exception(
						"BadKind in alias content type for " + tc, e);
				}
				break;
		}
		return current;
	}

	private void linkDependency(TypeNode td, TypeNode from) {
		if (td != null) {
			// A referenced type that is not nested in the owner is stored and linked. A nested one
			// is not stored itself, and the owner takes over its dependencies instead.
			if (!TypeCodeUtils.sameModule(td.getTypeCode(),	from.getTypeCode())) {
				from.addDependency(addNode(td));
			} else {
				// Dependency from a type in the same module => it's a
				// structural dependency
				// => remove the intermediate node td bypassing it
				for (TypeNode d : td.dependencies) {
					from.addDependency(d);
				}
			}
		}
	}

	public final String largestLeafModule() {
		String maxModule = null;
		int maxLeafCount = 0;
		for (Map.Entry<String, LinkedHashMap<String, TypeNode>> e : typesByModule
				.entrySet()) {
			int leafCount = 0;
			for (TypeNode n : e.getValue().values()) {
				if (n.isLeaf()) {
					leafCount++;
				}
			}
			// Using >= lets a later module win a tie, and lets a module win even when no module
			// has leaves, so the result is null only for an empty map.
			if (leafCount >= maxLeafCount) {
				maxLeafCount = leafCount;
				maxModule = e.getKey();
			}
		}
		return maxModule;
	}

	public final Set<TypeCode> removeModule(String moduleName) {
		Set<TypeCode> leaves = new LinkedHashSet<TypeCode>();
		Map<String, TypeNode> types = typesByModule.get(moduleName);

		if (types != null) {
			for (Iterator<Map.Entry<String, TypeNode>> it = types.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, TypeNode> e = it.next();
				// Leaves are unlinked as soon as they are found, so later nodes in this same pass
				// may already have become leaves and are removed as well.
				if (e.getValue().isLeaf()) {
					leaves.add(e.getValue().getTypeCode());
					e.getValue().unlink();
					it.remove();
				}
			}

			// Dropping the emptied module is what makes isEmpty true in the end and stops the
			// caller's draining loop.
			if (types.isEmpty()) {
				typesByModule.remove(moduleName);
			}
		}
		return leaves;
	}
	
   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder();
      for(Map.Entry<String, LinkedHashMap<String, TypeNode>> e: typesByModule.entrySet()) {
         sb.append(e.getKey()).append('\n');
         for(TypeNode n: e.getValue().values()) {
            sb.append("   ").append(n).append('\n');
         }
      }
      return sb.toString();
   }
}
