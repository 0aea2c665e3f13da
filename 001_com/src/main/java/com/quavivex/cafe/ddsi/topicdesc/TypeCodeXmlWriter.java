/*
 * Builds an XML description of CORBA TypeCodes in one StringBuilder, which getXml reads back.
 * Callers open the document with beginMetaData, move between slash-separated module scopes with
 * switchScope, and write each type with appendTypeCode. They finish with endMetaData, which closes
 * any modules still open before closing the root element. appendTypeCode and appendTypeRef call
 * each other, so a nested type is either written inline or replaced by a Type element whose name
 * is made relative to the current scope. The scope fields are shared state, so the names in a
 * type's references depend on the last switchScope call.
 */
package com.quavivex.cafe.ddsi.topicdesc;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

public final class TypeCodeXmlWriter {

   private static final String METADATA_VERSION = "1.0.0";
   /**
    * Regex that matches a literal slash. It is used both to split a scope into module names and to
    * turn slashes into :: in type references.
    */
   private static final String PATH_SEPARATOR_PATTERN = "\\Q/\\E";
   private static final String EMPTY = "";
   private static final String[] EMPTY_PATH = new String[0];
   private static final String SCOPE_SEPARATOR = "::";

   /**
    * Returns everything appended so far, so calling it before endMetaData yields a document with
    * unclosed elements.
    */
   public final String getXml() {
      return xmlStringBuilder.toString();
   }

   private StringBuilder xmlStringBuilder = new StringBuilder();
   /**
    * The slash-separated scope whose modules are open, plus its split form in currentPath.
    * switchScope keeps the two in step, and appendTypeRef compares scoped type names against
    * currentScope.
    */
   private String currentScope = EMPTY;
   private String[] currentPath = EMPTY_PATH;


   public final void beginMetaData() {
      xmlStringBuilder.append("<" + "MetaData" + " " + "version" + "=\"" + METADATA_VERSION + "\"" + ">");
   }

   public final void endMetaData() {
      // Switching to the empty scope closes every Module still open, so the root closing tag comes
      // last.
      switchScope(EMPTY);
      xmlStringBuilder.append("</" + "MetaData" + ">");
   }

   /**
    * Closes the modules of the current scope that are not shared with the new scope
    * and opens the remaining modules of the new scope.
    */
   public final void switchScope(final String newScope) {
      // An empty scope maps to no modules, because splitting "" would yield one empty module name.
      final String[] newPath = (EMPTY.equals(newScope)) ? EMPTY_PATH : newScope.split(PATH_SEPARATOR_PATTERN);
      // Index of the last leading module shared by both paths, or -1 when they share none. For
      // example, moving from a/b/c to a/d stops at 0.
      int lastCommon = -1;
      for (int i = 0; i < currentPath.length && i < newPath.length; ++i) {
         if (currentPath[i].equals(newPath[i])) {
            lastCommon = i;
         } else {
            break;
         }
      }
      // Closes one Module per current module below the shared prefix. In the example, two tags are
      // closed, for c and b.
      if (currentPath.length > 0) {
         for (int i = lastCommon + 1; i < currentPath.length; ++i) {
            xmlStringBuilder.append("</" + "Module" + ">");
         }
      }
      // Opens only the new modules below the shared prefix, which in the example is just d.
      if (newPath.length > 0) {
         for (int i = lastCommon + 1; i < newPath.length; ++i) {
            xmlStringBuilder.append("<" + "Module" + " " + "name" + "=\"" + newPath[i] + "\"" + ">");
         }
      }
      currentScope = newScope;
      currentPath = newPath;
   }

   /**
    * Writes one type definition. Kinds that have no case here, such as any or object references,
    * append nothing. Nested types go through appendTypeRef with this type as the context.
    */
   public final void appendTypeCode(final TypeCode typeCode) throws BadKind, Exception {
      switch (typeCode.kind().value()) {
      case TCKind._tk_short:
         xmlStringBuilder.append("<" + "Short" + "/>");
         break;
      case TCKind._tk_ushort:
         xmlStringBuilder.append("<" + "UShort" + "/>");
         break;
      case TCKind._tk_long:
         xmlStringBuilder.append("<" + "Long" + "/>");
         break;
      case TCKind._tk_ulong:
         xmlStringBuilder.append("<" + "ULong" + "/>");
         break;
      case TCKind._tk_longlong:
         xmlStringBuilder.append("<" + "LongLong" + "/>");
         break;
      case TCKind._tk_ulonglong:
         xmlStringBuilder.append("<" + "ULongLong" + "/>");
         break;
      case TCKind._tk_float:
         xmlStringBuilder.append("<" + "Float" + "/>");
         break;
      case TCKind._tk_double:
         xmlStringBuilder.append("<" + "Double" + "/>");
         break;
      case TCKind._tk_longdouble:
         xmlStringBuilder.append("<" + "LongDouble" + "/>");
         break;
      case TCKind._tk_char:
         xmlStringBuilder.append("<" + "Char" + "/>");
         break;
      case TCKind._tk_wchar:
         xmlStringBuilder.append("<" + "WChar" + "/>");
         break;
      case TCKind._tk_octet:
         xmlStringBuilder.append("<" + "Octet" + "/>");
         break;
      case TCKind._tk_string:
         // A length attribute is added only when the string's bound is above 0.
         xmlStringBuilder.append("<" + "String");
         appendLength(typeCode);
         xmlStringBuilder.append("/>");
         break;
      case TCKind._tk_wstring:
         xmlStringBuilder.append("<" + "WString");
         appendLength(typeCode);
         xmlStringBuilder.append("/>");
         break;
      case TCKind._tk_boolean:
         xmlStringBuilder.append("<" + "Boolean" + "/>");
         break;
      case TCKind._tk_sequence:
         xmlStringBuilder.append("<" + "Sequence");
         appendSize(typeCode);
         xmlStringBuilder.append('>');
         appendTypeRef(typeCode.content_type(), typeCode);
         xmlStringBuilder.append("</" + "Sequence" + ">");
         break;
      case TCKind._tk_array:
         xmlStringBuilder.append("<" + "Array");
         appendSize(typeCode);
         xmlStringBuilder.append('>');
         appendTypeRef(typeCode.content_type(), typeCode);
         xmlStringBuilder.append("</" + "Array" + ">");
         break;
      case TCKind._tk_alias:
         xmlStringBuilder.append("<" + "TypeDef" + " " + "name" + "=\"" + typeCode.name() + "\"" + ">");
         appendTypeRef(typeCode.content_type(), typeCode);
         xmlStringBuilder.append("</" + "TypeDef" + ">");
         break;
      case TCKind._tk_struct:
         xmlStringBuilder.append("<" + "Struct" + " " + "name" + "=\"" + typeCode.name() + "\"" + ">");
         // Each member's type is resolved against the enclosing struct, so a same-module member
         // type is written inline inside its Member element.
         for (int i = 0; i < typeCode.member_count(); ++i) {
            final String name = typeCode.member_name(i);
            xmlStringBuilder.append("<" + "Member" + " " + "name" + "=\"" + name + "\"" + ">");
            appendTypeRef(typeCode.member_type(i), typeCode);
            xmlStringBuilder.append("</" + "Member" + ">");
         }
         xmlStringBuilder.append("</" + "Struct" + ">");
         break;
      case TCKind._tk_enum:
         xmlStringBuilder.append("<" + "Enum" + " " + "name" + "=\"" + typeCode.name() + "\"" + ">");
         for (int i = 0; i < typeCode.member_count(); ++i) {
            // Element values are the constants' positions, starting at 0 for the first constant.
            xmlStringBuilder.append("<" + "Element" + " " + "name" + "=\"" + typeCode.member_name(i) + "\"" + " " + "value" + "=\"" + i + "\"" + "/>");
         }
         xmlStringBuilder.append("</" + "Enum" + ">");
         break;
      case TCKind._tk_union:
         xmlStringBuilder.append("<" + "Union" + " " + "name" + "=\"" + typeCode.name() + "\"" + ">");
         xmlStringBuilder.append("<" + "SwitchType" + ">");
         appendTypeRef(typeCode.discriminator_type(), typeCode);
         xmlStringBuilder.append("</" + "SwitchType" + ">");
         appendUnionCases(typeCode);
         xmlStringBuilder.append("</" + "Union" + ">");
         break;
      }
   }

   /**
    * Leaves the attribute out when length() is 0, which for strings and sequences means unbounded.
    */
   private void appendLength(final TypeCode typeCode) throws BadKind {
      if (typeCode.length() > 0) {
         xmlStringBuilder.append(" " + "length" + "=\"" + typeCode.length() + "\"");
      }
   }

   private void appendSize(final TypeCode typeCode) throws BadKind {
      if (typeCode.length() > 0) {
         xmlStringBuilder.append(" " + "size" + "=\"" + typeCode.length() + "\"");
      }
   }

   /**
    * Groups consecutive members that share a name into one Case, which carries the type once and
    * then one label per member. For example, members x with label 1, x with label 2 and y with the
    * default label give Case x holding Label 1 and Label 2, then Case y holding Default.
    */
   private void appendUnionCases(final TypeCode typeCode) throws Exception {
      String activeCase = null;
      for (int i = 0; i < typeCode.member_count(); ++i) {
         final String name = typeCode.member_name(i);
         // A new name closes the previous Case, if there is one, before opening its own.
         if (!name.equals(activeCase)) {
            if (activeCase != null) {
               xmlStringBuilder.append("</" + "Case" + ">");
            }
            xmlStringBuilder.append("<" + "Case" + " " + "name" + "=\"" + name + "\"" + ">");
            appendTypeRef(typeCode.member_type(i), typeCode);
            activeCase = name;
         }
         // A label is written for every member, including members merged into the current Case.
         appendLabel(typeCode.member_label(i));
      }
      xmlStringBuilder.append("</" + "Case" + ">");
   }

   private void appendLabel(final Any any) throws BadKind, Bounds {
      // an octet label of 0 marks the default case
      if (any.type().kind().value() == TCKind._tk_octet && any.extract_octet() == 0) {
         xmlStringBuilder.append("<" + "Default" + "/>");
      } else {
         // Label kinds without a case below leave the value attribute empty.
         xmlStringBuilder.append("<" + "Label" + " " + "value" + "=\"");
         switch (any.type().kind().value()) {
         case TCKind._tk_short:
            xmlStringBuilder.append(any.extract_short());
            break;
         case TCKind._tk_ushort:
            xmlStringBuilder.append(any.extract_ushort());
            break;
         case TCKind._tk_long:
            xmlStringBuilder.append(any.extract_long());
            break;
         case TCKind._tk_ulong:
            xmlStringBuilder.append(any.extract_ulong());
            break;
         case TCKind._tk_longlong:
            xmlStringBuilder.append(any.extract_longlong());
            break;
         case TCKind._tk_ulonglong:
            xmlStringBuilder.append(any.extract_ulonglong());
            break;
         case TCKind._tk_float:
            xmlStringBuilder.append(any.extract_float());
            break;
         case TCKind._tk_double:
            xmlStringBuilder.append(any.extract_double());
            break;
         case TCKind._tk_char:
            xmlStringBuilder.append(any.extract_char());
            break;
         case TCKind._tk_wchar:
            xmlStringBuilder.append(any.extract_wchar());
            break;
         case TCKind._tk_octet:
            xmlStringBuilder.append(any.extract_octet());
            break;
         case TCKind._tk_boolean:
            if (any.extract_boolean() == true)
               xmlStringBuilder.append("True");
            else
               xmlStringBuilder.append("False");
            break;
         case TCKind._tk_enum:
            // An enum label is read as a 32-bit integer from the Any's stream. It is then mapped
            // to the constant at that position in the label's enum type.
            final int value = any.create_input_stream().read_long();
            final String constant = any.type().member_name(value);
            xmlStringBuilder.append(constant);
            break;      
         }
         xmlStringBuilder.append("\"/>");
      }
   }

   private void appendTypeRef(final TypeCode typeCode, final TypeCode currentType) throws BadKind, Exception {
      // Primitives, sequences, arrays and types that TypeCodeUtils.sameModule matches with
      // currentType are written inline. Any other type becomes a named Type reference.
      if (TypeCodeUtils.isPrimitive(typeCode) || typeCode.kind().value() == TCKind._tk_sequence || typeCode.kind().value() == TCKind._tk_array || TypeCodeUtils.sameModule(typeCode, currentType)) {
         appendTypeCode(typeCode);
      } else {
         xmlStringBuilder.append("<" + "Type" + " " + "name" + "=\"");
         final String scopeRef;
         final String scopedName = TypeCodeUtils.scopedName(typeCode);
         final String currentScopeRef = currentScope;
         // With currentScope a/b, the name a/b/T becomes T and a/b/c/T becomes a::b::c::T. The
         // name x/T takes the else branch and becomes ::x::T.
         if (scopedName.startsWith(currentScopeRef)) {
            final int currentEnd = currentScopeRef.length();
            final int lastDelim = scopedName.lastIndexOf('/');
            // The bare name is used only when the last slash sits right after the scope prefix,
            // which means the type lies directly in the current scope.
            if (lastDelim == currentEnd) {
               scopeRef = scopedName.substring(lastDelim + 1);
            } else {
               scopeRef = scopedName;
            }
         } else {
            // A type outside the current scope is written fully qualified, with a leading ::.
            scopeRef = null;
         }
         if (scopeRef != null) {
            xmlStringBuilder.append(scopeRef.replaceAll(PATH_SEPARATOR_PATTERN, SCOPE_SEPARATOR));
         } else {
            xmlStringBuilder.append(SCOPE_SEPARATOR).append(TypeCodeUtils.scopedName(typeCode).replaceAll(PATH_SEPARATOR_PATTERN, SCOPE_SEPARATOR));
         }
         xmlStringBuilder.append("\"/>");
      }
   }

}
