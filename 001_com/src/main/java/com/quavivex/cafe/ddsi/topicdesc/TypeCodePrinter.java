/*
 * Prints a CORBA TypeCode tree as indented text on standard output, for debugging. printTypeCode
 * prints a separator line and starts printTypeCodeAt at depth zero. printTypeCodeAt prints one
 * line from describeTypeCode, then recurses into members or content types. describeTypeCode labels
 * each kind through the KIND_NAMES table via kindName. The only shared state is the indent string
 * and the name table.
 */
package com.quavivex.cafe.ddsi.topicdesc;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

public final class TypeCodePrinter
{
    
    private TypeCodePrinter() {
    }
    
    @SuppressWarnings("unused")
    private static void printTypeCode(TypeCode tc) {
        System.out.println(".....................");
        printTypeCodeAt(tc, 0);
    }
    
    /**
     * Two spaces per nesting level; printTypeCodeAt repeats it once per level.
     */
    private static String INDENT = "  ";
    
    private static void printTypeCodeAt(TypeCode tc, int level) {
        StringBuilder tab = new StringBuilder(64);
        for(int i = 0; i < level; i++) {
            tab.append(INDENT);
        }
        tab.append(describeTypeCode(tc));
        System.out.println(tab.toString());
        // Composite kinds list their members, each name one level deeper and its type two levels
        // deeper, so a struct at level 0 shows a member name at two spaces and that member's type
        // at four. Alias, sequence and array show only their content type, one level deeper. Every
        // other kind stops the recursion after its own line.
        switch(tc.kind().value()) {
            case TCKind._tk_struct:
            case TCKind._tk_except:
            case TCKind._tk_union:
            case TCKind._tk_enum:
            case TCKind._tk_value:
            case TCKind._tk_value_box:
            case TCKind._tk_native:
            case TCKind._tk_abstract_interface:
                try {
                    for(int i = 0; i < tc.member_count(); i++) {
                        tab.setLength(0);
                        for(int j = 0; j < level+1; j++) {
                            tab.append(INDENT);
                        }
                        tab.append(tc.member_name(i));
                        // Union members also carry their case label, read with member_label.
                        if(tc.kind().value() == TCKind._tk_union) {
                            tab.append(" label=").append(tc.member_label(i));
                        }
                        System.out.println(tab.toString());
                        printTypeCodeAt(tc.member_type(i), level+2);
                    }
                    
                } catch(BadKind k) {
                    tab.append("  !!! BAD_KIND ERROR : ").append(k.toString());
                } catch(Bounds b) {
                    tab.append("  !!! BOUNDS ERROR : ").append(b.toString());
                }
                
                break;
            case TCKind._tk_alias:
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                try {
                    printTypeCodeAt(tc.content_type(), level+1);
                } catch(BadKind k) {
                    System.out.println("        !! BadKind in alias content type !!");
                }
                break;
        }
    }

    private static String describeTypeCode(TypeCode tc) {
       // Basic kinds print as a bare name. Named kinds add their repository id after a colon.
       // Bounded kinds add their length in angle brackets, and for strings and sequences a length
       // of 0 means unbounded, as in "string<0>".
       switch(tc.kind().value()) {
            case TCKind._tk_any:
            case TCKind._tk_boolean:
            case TCKind._tk_Principal:
            case TCKind._tk_char:
            case TCKind._tk_wchar:
            case TCKind._tk_double:
            case TCKind._tk_float:
            case TCKind._tk_null:
            case TCKind._tk_void:
            case TCKind._tk_octet:
            case TCKind._tk_short:
            case TCKind._tk_long:
            case TCKind._tk_longlong:
            case TCKind._tk_ushort:
            case TCKind._tk_ulong:
            case TCKind._tk_ulonglong:
            case TCKind._tk_longdouble:
            case TCKind._tk_TypeCode:
            case TCKind._tk_fixed:
                return kindName(tc.kind());
            case TCKind._tk_objref:
            case TCKind._tk_except:
            case TCKind._tk_struct:
            case TCKind._tk_union:
            case TCKind._tk_enum:
            case TCKind._tk_alias:
            case TCKind._tk_value:
            case TCKind._tk_value_box:
            case TCKind._tk_native:
            case TCKind._tk_abstract_interface:
                try {
                    return kindName(tc.kind()) + ":" +tc.id();
                } catch(BadKind k) {
                    return kindName(tc.kind()) + ":???";
                }
            case TCKind._tk_array:
            case TCKind._tk_sequence:
            case TCKind._tk_string:
            case TCKind._tk_wstring:
                try {
                    return kindName(tc.kind()) + "<"+tc.length()+">";
                } catch(BadKind k) {
                    return kindName(tc.kind()) + "<?>";
                }
            default:
                // Kinds not listed above, such as components or local interfaces, print with their
                // numeric kind value.
                return "UNKOWN_TYPECODE:"+tc.kind().value(); 
        }
    }
    
    private static String kindName(TCKind kind) {
        // Indexes the table directly by kind value, so a value outside 0 to 36 would throw
        // ArrayIndexOutOfBoundsException.
        return KIND_NAMES[kind.value()];
    }
    
    // Display names indexed by TCKind value
    static final String[] KIND_NAMES = {"null", "void", "short", "long", "ushort", "ulong", "float", "double", "boolean", 
        "char", "octet", "any", "typecode", "principal", "objref", "struct", "union", "enum", "string", 
        "sequence", "array", "alias", "exception", "longlong","ulonglong", "longdouble", "wchar", "wstring", 
        "fixed", "value", "valueBox", "native", "abstractInterface", "localInterface", "component", "home", "event"};
    
    
}
