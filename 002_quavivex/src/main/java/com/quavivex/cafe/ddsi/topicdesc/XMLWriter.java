/*
 * Builds an XML metadata description of types given as CORBA TypeCodes, all appended to one string
 * buffer. Callers open the document with writeStart, move between nested modules with
 * switchToModule, emit each type with writeTypeDef, and finish with writeEnd before reading
 * getXMLString. writeTypeDef maps each type kind to an element and recurses through
 * writeReferencedType for struct members, union discriminators and cases, and sequence, array and
 * alias contents. writeReferencedType either nests the referenced type inline or emits a Type
 * element naming it. The open module scopes are shared state: switchToModule opens and closes
 * Module elements as the path changes, and named references are made relative to the current
 * module.
 */
package com.quavivex.cafe.ddsi.topicdesc;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

public final class XMLWriter 
{
    private static final String META_DATA_VERSION = "1.0.0";
    /**
     * Quotes "/" as a literal for both split and replaceAll, since module and scoped names use "/"
     * between scopes.
     */
    private static final String SCOPE_SEPARATOR_REGEX = "\\Q/\\E";
    /**
     * The empty module name stands for the top level, where no Module element is open.
     */
    private static final String NO_MODULE = "";
    private static final String[] NO_MODULE_SCOPES = new String[0];
    
    /**
     * Holds the whole document; every write method only appends here.
     */
    private StringBuilder xml = new StringBuilder();
    
    private String currentModule = NO_MODULE;
    /**
     * Scopes whose Module elements are currently open, outermost first, kept in step with the tags
     * already appended.
     */
    private String[] currentModuleScopes = NO_MODULE_SCOPES;
    
    public String getXMLString()
    {
        return xml.toString();
    }
    
    public void writeStart()
    {
        xml.append("<MetaData version=\"").append(META_DATA_VERSION).append("\">");
    }
    
    public void writeEnd()
    {
        // Switching to the top level closes every open Module element before the root is closed.
        switchToModule(NO_MODULE);
        xml.append("</MetaData>");        
    }
    
    /**
     * The module is a "/"-separated path and must not be null, since null.split would throw. Only
     * the scopes after the shared prefix are closed and reopened, e.g. going from "a/b/c" to "a/d"
     * keeps index 0, appends two </Module>, then <Module name="d">.
     */
    public void switchToModule(String module)
    {
        String[] newModuleScopes = NO_MODULE.equals(module)? NO_MODULE_SCOPES : module.split(SCOPE_SEPARATOR_REGEX);
        int latestCommonModule = -1;
        // Stops at the first differing scope, leaving latestCommonModule at the last index of the
        // common prefix, or -1 when the paths share nothing.
        for(int i=0; i < currentModuleScopes.length && i < newModuleScopes.length && currentModuleScopes[i].equals(newModuleScopes[i]); i++)
        {
            if(currentModuleScopes[i].equals(newModuleScopes[i]))
            {
                latestCommonModule = i;
            }
        }
        
        if(currentModuleScopes.length > 0)
        {
            // Closing tags carry no name, so only the count matters: one per open scope after the
            // prefix.
            for(int i=latestCommonModule+1; i < currentModuleScopes.length; i++)
            {
                xml.append("</Module>");
            }
        }
        if(newModuleScopes.length > 0)
        {
            for(int i=latestCommonModule+1; i < newModuleScopes.length; i++)
            {
                xml.append("<Module name=\"").append(newModuleScopes[i]).append("\">");
            }
        }
        
        
        currentModule = module;
        currentModuleScopes = newModuleScopes;
    }
    
    /**
     * Kinds not listed in the switch append nothing, so such a type leaves no trace in the output.
     */
    public void writeTypeDef(TypeCode tc) throws BadKind, Exception
    {
        switch (tc.kind().value())
        {
            case TCKind._tk_short: xml.append("<Short/>"); break;
            case TCKind._tk_long: xml.append("<Long/>"); break;
            case TCKind._tk_ushort: xml.append("<UShort/>"); break;
            case TCKind._tk_ulong: xml.append("<ULong/>"); break;
            case TCKind._tk_float: xml.append("<Float/>"); break;
            case TCKind._tk_double: xml.append("<Double/>"); break;
            case TCKind._tk_boolean: xml.append("<Boolean/>"); break;
            case TCKind._tk_char: xml.append("<Char/>"); break;
            case TCKind._tk_octet: xml.append("<Octet/>"); break;            

            case TCKind._tk_struct:  
            {
                xml.append("<Struct name=\"").append(tc.name()).append("\">");

                // Each member type goes through writeReferencedType, which picks an inline
                // definition or a named reference.
                for (int i=0; i<tc.member_count(); i++) 
                {
                    xml.append("<Member name=\"").append(tc.member_name(i)).append("\">");
                    this.writeReferencedType(tc.member_type(i),tc);
                    xml.append("</Member>");
                }
                                
                xml.append("</Struct>");
                break;
            }
            
            case TCKind._tk_union:
            {
                xml.append("<Union name=\"").append(tc.name()).append("\">");
                xml.append("<SwitchType>");
                writeReferencedType(tc.discriminator_type(),tc);
                xml.append("</SwitchType>");
                writeUnionMembers(tc);
                xml.append("</Union>");
                break;
            }
            
            case TCKind._tk_enum: 
            {
                xml.append("<Enum name=\"").append(tc.name()).append("\">");
                for (int i=0; i<tc.member_count(); i++) {
                    // The value is the declaration position, so the first element gets 0 and the
                    // second 1.
                    xml.append("<Element name=\"").append(tc.member_name(i)).append("\" value=\"").append(i).append("\"/>");
                }
                xml.append("</Enum>");
                break;
            }
            
            case TCKind._tk_string: 
            {
                xml.append("<String");
                // A bound of 0 means an unbounded string, so the length attribute is written only
                // for bounded ones.
                writeLength(tc);
                xml.append("/>");                
                break;
            }

            case TCKind._tk_sequence: 
            {
                xml.append("<Sequence");
                writeSize(tc);
                xml.append('>');
                this.writeReferencedType(tc.content_type(), tc);
                xml.append("</Sequence>");                
                break;
            }

            case TCKind._tk_array: 
            {
                xml.append("<Array");
                this.writeSize(tc);
                xml.append('>');
                // For a multi-dimensional array the content type is itself an array, which
                // writeReferencedType always writes inline as a nested Array.
                this.writeReferencedType(tc.content_type(), tc);
                xml.append("</Array>");
                break;
            }

            case TCKind._tk_alias: 
            {
                xml.append("<TypeDef name=\"").append(tc.name()).append("\">");
                this.writeReferencedType(tc.content_type(), tc);
                xml.append("</TypeDef>");
                break;
            }

            case TCKind._tk_longlong: xml.append("<LongLong/>"); break;
            case TCKind._tk_ulonglong: xml.append("<ULongLong/>"); break;
            case TCKind._tk_longdouble: xml.append("<LongDouble/>"); break;
            case TCKind._tk_wchar: xml.append("<WChar/>"); break;
            case TCKind._tk_wstring:
            {
                xml.append("<WString");
                writeLength(tc);
                xml.append("/>");                
                break;
            }
            default:
                break;
        }

    }
    
    private void writeLength(TypeCode tc) throws BadKind
    {
        if(tc.length()>0)
        {
            xml.append(" length=\"").append(tc.length()).append("\"");
        }
    }
    
    /**
     * Same check as writeLength, with the bound written as a size attribute instead.
     */
    private void writeSize(TypeCode tc) throws BadKind
    {
        if(tc.length()>0)
        {
            xml.append(" size=\"").append(tc.length()).append("\"");
        }
    }
    
    /**
     * Same-named members are grouped under one Case with several labels, comparing only with the
     * previous member, so the grouping relies on them being adjacent. E.g. members x(1), x(2),
     * y(3) give Case x with labels 1 and 2, then Case y with label 3; the type is written once,
     * from the first member of the group.
     */
    private void writeUnionMembers(TypeCode unionTc) throws Exception
    {
        String previousMemberName = null;
        for(int i=0; i< unionTc.member_count(); i++)
        {
            String memberName = unionTc.member_name(i);            
            if(!memberName.equals(previousMemberName))
            {
                if(previousMemberName != null)
                {
                    xml.append("</Case>");
                }
                xml.append("<Case name=\"").append(memberName).append("\">");
                this.writeReferencedType(unionTc.member_type(i), unionTc);
                previousMemberName = memberName;
            }
            // Every member adds a label, including the first of its group, so a Case holds one
            // label per matching member.
            writeLabel(unionTc.member_label(i));
        }
        xml.append("</Case>");
    }
    
    private void writeLabel(Any label) throws BadKind, Bounds
    {
        // In a CORBA union TypeCode the default member carries a zero octet label, which is
        // written as Default instead of a value.
        if(label.type().kind().value() == TCKind._tk_octet && label.extract_octet() == 0) // this is a quite strange way to indicate default
        {
            xml.append("<Default/>");
        }
        else
        {        
            xml.append("<Label value=\"");
            switch(label.type().kind().value())
            {
                case TCKind._tk_short:    xml.append(label.extract_short());    break;
                case TCKind._tk_ushort:   xml.append(label.extract_ushort());   break;
                case TCKind._tk_long:     xml.append(label.extract_long());     break;
                case TCKind._tk_ulong:    xml.append(label.extract_ulong());    break;
                case TCKind._tk_longlong: xml.append(label.extract_longlong()); break;
                case TCKind._tk_ulonglong: xml.append(label.extract_ulonglong()); break;
                case TCKind._tk_float:    xml.append(label.extract_float());    break;
                case TCKind._tk_double:   xml.append(label.extract_double());   break;
                case TCKind._tk_char:     xml.append(label.extract_char());     break;
                case TCKind._tk_wchar:    xml.append(label.extract_wchar());    break;
                // Booleans are written capitalised rather than with Java's true and false.
                case TCKind._tk_boolean:  if(label.extract_boolean()) xml.append("True"); else xml.append("False"); break;
                case TCKind._tk_octet:    xml.append(label.extract_octet());    break;
                case TCKind._tk_enum: 
                    // An enum label holds the ordinal, read here as a long from the Any's stream
                    // and turned back into the member name through the label's own TypeCode.
                    int value = label.create_input_stream().read_long();
                    String labelName = label.type().member_name(value);
                    xml.append(labelName);
                    break;
                default: break;
            }
            xml.append("\"/>");
        }
    }
    
    /**
     * Basic types, sequences, arrays and types for which TypeCodeHelper.isChildOf holds are
     * written inline in full; all other types become a Type element holding a "::"-separated name.
     */
    private void writeReferencedType(TypeCode referencedType, TypeCode referingType) throws BadKind, Exception
    {
        if(TypeCodeHelper.isBasicType(referencedType) || 
           referencedType.kind().value() == TCKind._tk_sequence || 
           referencedType.kind().value() == TCKind._tk_array || 
           TypeCodeHelper.isChildOf(referencedType, referingType))
        {
            writeTypeDef(referencedType);
        }
        else
        {
            xml.append("<Type name=\"");
            // The name is made relative to currentModule, so switchToModule must already have set
            // the module the reference appears in.
            String relativeScopedName = TypeCodeHelper.getRelativeScopedName(referencedType, currentModule);
            if(relativeScopedName != null)
            {
                xml.append(relativeScopedName.replaceAll(SCOPE_SEPARATOR_REGEX, OSPL_SCOPE_SEPARATOR));
            }
            else
            {
                // With no relative name, the full scoped name is written with a leading "::", the
                // IDL form for a name taken from the global scope.
                xml.append(OSPL_SCOPE_SEPARATOR).append(TypeCodeHelper.getFullScopedName(referencedType).replaceAll(SCOPE_SEPARATOR_REGEX, OSPL_SCOPE_SEPARATOR));
            }
            xml.append("\"/>");
        }        
    }
    
    /**
     * Separator used between scopes in every emitted Type name, in place of "/".
     */
    private static final String OSPL_SCOPE_SEPARATOR = "::";
}
