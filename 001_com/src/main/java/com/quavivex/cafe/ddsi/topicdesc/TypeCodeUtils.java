/*
 * Static helpers that sort CORBA TypeCodes by kind and derive slash-separated scoped and module
 * names from their repository ids. TypeDependencyMap uses them to group and link types.
 * isStructured picks the named kinds that become graph nodes, and isPrimitive the kinds that are
 * skipped. sameModule detects a type declared inside another.
 */
package com.quavivex.cafe.ddsi.topicdesc;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;

public final class TypeCodeUtils
{
    
    public static final char SCOPE_SEPARATOR = '/';
    
    public static boolean isStructured(TypeCode tc) {
        switch(tc.kind().value()) {
            case TCKind._tk_union:
            case TCKind._tk_enum:
            case TCKind._tk_alias:
            case TCKind._tk_struct:
                return true;
            default:
               return false;
        }
    }
    
    public static String scopedName(TypeCode typeCode) {
      try {
        // Drops the four-character "IDL:" prefix and everything from the last colon on, then turns
        // dots into slashes, so "IDL:m/Outer:1.0" becomes "m/Outer". Kinds without an id end in an
        // Error.
        return typeCode.id().substring(4, typeCode.id().lastIndexOf(':')).replace('.', SCOPE_SEPARATOR);
      } catch(BadKind k) {
         // shouldn't happen since we won't call it with a typeCode without id
         throw new Error("Internal Error: getFullScopedName() must not be called on a TypeCode without id: "+typeCode, k);
      }
    }
    
    public static String moduleName(TypeCode t) {
      String scopedName = scopedName(t);
      int lastSep = scopedName.lastIndexOf(SCOPE_SEPARATOR);
      // With no separator, or one only at index 0, the type belongs to the unnamed module "".
      if(lastSep > 0) {
         return scopedName.substring(0, lastSep);
      } else {
         return "";
      }
   }

    private static String relativeNameIn(TypeCode t, String scope) {
        String scopedName = scopedName(t);
        if (scopedName.startsWith(scope)) {
            // Returns the bare name only when the type sits directly in scope: scope "m" and "m/T"
            // give "T". Deeper types keep their full scoped name, and types outside the scope give
            // null.
            if (scopedName.lastIndexOf(SCOPE_SEPARATOR) == scope.length()) {
                return scopedName.substring(scopedName.lastIndexOf(SCOPE_SEPARATOR) + 1);                
            }
            else {
                return scopedName;                
            }
        } else {
            return null;            
        }
    }
    
    public static boolean sameModule(TypeCode tc1, TypeCode tc2) {
        // True only when both are structured and tc1's module equals tc2's whole scoped name, that
        // is, when tc1 is declared inside tc2. "m/Outer/Inner" against "m/Outer" gives true, while
        // two siblings in "m" give false.
        if(isPrimitive(tc1) || !isStructured(tc1) || !isStructured(tc2)) return false;
        String module2 = scopedName(tc2);
        String typeModule = moduleName(tc1);
        return typeModule.equals(module2);
    }
    
    private static String kindKeyword(TypeCode tc) {
        switch(tc.kind().value()) {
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
           case TCKind._tk_struct:
              return "struct";
           default:
              return "TCKind:"+tc.kind().value();              
        }
    }
    
    /**
     * Strings, wide strings, fixed and native count as primitive, so TypeDependencyMap builds no
     * node for them.
     */
    public static boolean isPrimitive(TypeCode tc) {
       switch(tc.kind().value()) {
       case TCKind._tk_null:
       case TCKind._tk_void:
       case TCKind._tk_short:
       case TCKind._tk_long:
       case TCKind._tk_ushort:
       case TCKind._tk_ulong:
       case TCKind._tk_float:
       case TCKind._tk_double:
       case TCKind._tk_boolean:
       case TCKind._tk_char:
       case TCKind._tk_octet:
       case TCKind._tk_string:
       case TCKind._tk_longlong:
       case TCKind._tk_ulonglong:
       case TCKind._tk_longdouble:
       case TCKind._tk_wchar:
       case TCKind._tk_wstring:
       case TCKind._tk_fixed:
       case TCKind._tk_native:
          return true;
       default:
          return false;
       }
    }
    

}
