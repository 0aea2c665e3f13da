/*
 * Static helpers over CORBA TypeCodes that classify kinds as named or basic and turn a type's
 * repository id into a slash-separated scoped name, used to group types by enclosing scope and to
 * detect types declared inside another type.
 */
package com.quavivex.cafe.ddsi.topicdesc;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;

public final class TypeCodeHelper {
	
	public static final char SCOPE_SEPARATOR = '/';

	/**
	 * Only struct, union, enum and alias kinds are treated as named; getFullScopedName and
	 * isChildOf rely on callers checking this first.
	 */
	public static boolean hasName(TypeCode tc) {
		final int tk = tc.kind().value();
		return (tk == TCKind._tk_struct
					|| tk == TCKind._tk_union
					|| tk == TCKind._tk_enum
					|| tk == TCKind._tk_alias);
	}

	public static String getFullScopedName(TypeCode tc) {
		try {
			// Drops the first four characters and everything from the last colon onward, then
			// turns dots into separators: IDL:Mod/Sub/T:1.0 gives Mod/Sub/T.
			return tc.id().substring(4, tc.id().lastIndexOf(':')).replace('.', SCOPE_SEPARATOR);
		} catch (BadKind e) {
			// For kinds without an id, id() throws BadKind, which is rethrown as an Error.
			throw new Error("Internal Error: getFullScopedName() must not be called "
							+ "on a TypeCode without id: " + tc, e);
		}
	}

	public static String getParentScopedName(TypeCode tc) {
		final String scopedName = getFullScopedName(tc);
		final int lastScopeIdx = scopedName.lastIndexOf(SCOPE_SEPARATOR);
		// A separator index of 0 or -1 means there is no enclosing scope, which maps to the empty
		// string.
		return (lastScopeIdx > 0) ? scopedName.substring(0, lastScopeIdx) : "";
	}

	/** 
	 * @return relative scoped name to the specified <code>moduleScopedName</code>,
	 * the full scoped name if the specified <code>tc</code> belongs to a sub-module,
	 * OR <code>null</code> if it is not in this scope (package).
	 */
	public static String getRelativeScopedName(TypeCode tc, String moduleScopedName) {
		final String typeScopedName = getFullScopedName(tc);
		if (typeScopedName.startsWith(moduleScopedName)) {
			// The last separator sitting right after the module prefix marks a direct member:
			// module Mod with Mod/T gives T, while Mod/Sub/T is returned in full.
			if (typeScopedName.lastIndexOf(SCOPE_SEPARATOR) == moduleScopedName.length()) {
				return typeScopedName.substring(typeScopedName.lastIndexOf(SCOPE_SEPARATOR) + 1);
			} else {
				return typeScopedName;
			}
		}
		return null;
	}

	/**
	 * True when the child's enclosing scope equals the supposed parent's full name, meaning the
	 * child is declared inside that type rather than inside a module.
	 */
	public static boolean isChildOf(TypeCode child, TypeCode supposedParent) {
		if ((!isBasicType(child)) && hasName(child) && hasName(supposedParent)) {
			final String supposedParentName = getFullScopedName(supposedParent);
			final String childName = getFullScopedName(child);
			final int lastScopeIdx = childName.lastIndexOf(SCOPE_SEPARATOR);
			final String realParentName = (lastScopeIdx > 0) ? childName.substring(0, lastScopeIdx) : "";
			return (realParentName.equals(supposedParentName));
		}
		return false;
	}

	public static String getKindName(TypeCode tc) {
		switch(tc.kind().value()) {
			case TCKind._tk_struct:
				return "struct";
			case TCKind._tk_union:
				return "union";
			case TCKind._tk_enum:
				return "enum";
			case TCKind._tk_alias:
				return "typedef";
			case TCKind._tk_array:
				return "array";
			case TCKind._tk_sequence:
				return "sequence";
			default:
				// Other kinds fall back to their numeric kind value.
				return "TCKind:" + tc.kind().value();
		}
	}

	/**
	 * Strings and wide strings count as basic here, so they never become nodes in TypesMap.
	 */
	public static boolean isBasicType(TypeCode tc) {
		final int tk = tc.kind().value();
		return (tk == TCKind._tk_null
					|| tk == TCKind._tk_void
					|| tk == TCKind._tk_boolean
					|| tk == TCKind._tk_char
					|| tk == TCKind._tk_wchar
					|| tk == TCKind._tk_octet
					|| tk == TCKind._tk_short
					|| tk == TCKind._tk_ushort
					|| tk == TCKind._tk_long
					|| tk == TCKind._tk_ulong
					|| tk == TCKind._tk_longlong
					|| tk == TCKind._tk_ulonglong
					|| tk == TCKind._tk_float
					|| tk == TCKind._tk_fixed
					|| tk == TCKind._tk_double
					|| tk == TCKind._tk_longdouble
					|| tk == TCKind._tk_wstring
					|| tk == TCKind._tk_string
					|| tk == TCKind._tk_native);
	}

}
