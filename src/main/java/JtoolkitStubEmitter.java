/*
 * Generates Java stub source files from a model of managed objects and data objects, using type
 * declarations from an annotation processing environment to decide what to include. emitObjects
 * drives a run: an optional Privilege constants class, then each object and its nested objects in
 * turn, then an Operation enum, then fixed support classes and annotation types. The Operation
 * enum is built from the methods list, which emitManagedObject fills, so objects must be emitted
 * before operations. Output paths are set in the constructor and may be moved to an internal root
 * by processOptions, which therefore has to run before emitObjects. The shouldGenerateFor
 * overloads look up declarations for objects, properties and methods and pass them to the
 * Utilities helper, and they check parameter versions against the target version.
 */
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import evdatix.DataObject;

/**
 * Writes its output through the inherited beginFile, emitLine, emitPartial and endFile. Each
 * indent() here is matched by an unindent() before the closing brace of the block it opens, so the
 * running indentation level returns to where it was.
 */
public class JtoolkitStubEmitter extends EvdatixEmitter
{
   /**
    * Slash-separated output directory and dotted package name for the generated stub classes. Both
    * end in managedobject, are set in the constructor and are reset when the internal option is
    * seen.
    */
   private String _packagePath;
   private String _packageName;
   /**
    * Directory and package for the shadow interfaces that emitShadowDataObject generates from data
    * objects.
    */
   private String _shadowPackagePath;
   private String _shadowPackageName;
   /**
    * Root package of the web-service types that generated code imports. The annotation types are
    * written into its annotation subpackage.
    */
   private String _wsdlPackageName;
   private String _wsdlPackagePath;
   /**
    * Value of the priv-xml option, passed to loadPrivileges. While it stays null, no Privilege
    * class is generated.
    */
   private String _privXml;
   /**
    * Uncapitalized names of generated methods, in the order they are emitted. emitOperations turns
    * each entry into one enum constant, so it has to run after every object has been emitted.
    */
   private ArrayList<String> methods = new ArrayList<String>();
   /**
    * Slash-separated path fragment placed under the public or internal root. Its dotted form
    * becomes the base package name.
    */
   private String filename;
   /**
    * Helper whose shouldGenerateFor decides visibility for a declaration. processOptions clears
    * its _hideInternalDecls flag.
    */
   private Utilities utils;

   /**
    * Subclass that gives access to the generator's filtering logic. Only its shouldGenerateFor
    * checks and its _hideInternalDecls flag are used here. Its process method does nothing.
    */
   private class Utilities extends BaseXMLGenerator
   {  
      /**
       * The base constructor reads options and may reject a value with
       * InvalidOptionValueException.
       */
      public Utilities(AnnotationProcessorEnvironment env, EvdatixApf apf) throws BaseXMLGenerator.InvalidOptionValueException
      {
         super(env, apf);
      }

      @Override
      public void process() {}
   }

   /**
    * Example: filename a/b gives wsdl path jtoolkitVmomi/public/a/b and wsdl package a.b. The stub
    * package is a.b.managedobject and the shadow package is a.b.shadow.
    */
   JtoolkitStubEmitter(EvdatixApf apf, String filename)
   {
      super(apf);
      this.filename = filename;
      _wsdlPackagePath = "jtoolkitVmomi/public/" + filename;
      _wsdlPackageName = filename.replace('/', '.');
      _packagePath = "jtoolkitVmomi/public/" + filename +"/managedobject";
      _packageName = _wsdlPackageName +".managedobject";
      _shadowPackagePath = "jtoolkitVmomi/public/" + filename +"/shadow";
      _shadowPackageName = _wsdlPackageName +".shadow";
      try
      {
         // If the helper cannot be built, the stack trace is printed and construction continues
         // without it.
         utils = new Utilities(_env, apf);
      }
      catch (BaseXMLGenerator.InvalidOptionValueException e)
      {
         e.printStackTrace();
      }
   }

   @Override
   public void processOptions()
   {
      // The loop checks every option and does not stop early, so priv-xml and internal can both
      // take effect in one pass.
      for(Map.Entry<String,String> e : _emitterOptions.entrySet())
      {
         String key = e.getKey();
         String value = e.getValue();
         if (key.equals("priv-xml"))
            _privXml = value;
         // internal exposes internal declarations and moves every output path from the public root
         // to the internal root. The package names come out the same as in the constructor,
         // because they depend only on filename.
         if (key.equals("internal"))
         {
             utils._hideInternalDecls = false;
             _wsdlPackagePath = "jtoolkitVmomi/internal/" + filename;
             _wsdlPackageName = filename.replace('/', '.');
             _packagePath = "jtoolkitVmomi/internal/" + filename +"/managedobject";
             _packageName = _wsdlPackageName +".managedobject";
             _shadowPackagePath = "jtoolkitVmomi/internal/" + filename +"/shadow";
             _shadowPackageName = _wsdlPackageName +".shadow";
         }
      }
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objs)
   {
      // Order matters here. Privileges come first, objects must come before emitOperations because
      // emitManagedObject fills the methods list, and the support classes come last.
      if(_privXml != null)
         emitPrivileges();
      for(EvdatixType.Object obj : objs)
         emitObject(obj);
      emitOperations();
      emitSupportiveClasses();
   }

   /**
    * Writes an enum with one constant per collected name: the upper-cased name as the identifier
    * and the original name as its argument. Example: names powerOn and reset give
    * POWERON("powerOn"), and RESET("reset");
    */
   private void emitOperations()
   {
      String file = _packagePath + "/Operation.java";
      beginFile(file);
      emitLine("package ", _packageName,";");
      emitLine();
      emitLine("public enum Operation {");
      indent();
      final int size = methods.size();
      for (int i = 0; i < size; i++) {
         String method = methods.get(i);
         // Constants are separated by commas. The last one ends with a semicolon, which closes the
         // constant list before the constructor and field that follow.
         String end = i < size-1 ? "," : ";";
         emitLine(method.toUpperCase(), "(\"", method, "\")", end);
      }
      emitLine();
      emitLine("private Operation(String methodName) {");
      indent();
      emitLine("this.methodName = methodName;");
      unindent();
      emitLine("}");
      emitLine();
      emitLine("public String getMethodName() {");
      indent();
      emitLine("return methodName;");
      unindent();
      emitLine("}");
      emitLine();
      emitLine("private final String methodName;");
      unindent();
      emitLine("}");
      endFile();
   }

   /**
    * Combines privileges loaded from the XML with the system-defined ones and writes one public
    * static final constant for each. Creating each constant registers it in a static map, which is
    * how getPrivilege finds it by id.
    */
   private void emitPrivileges()
   {
      PrivilegeDefinitionBuilder b = new PrivilegeDefinitionBuilder();
      // The HashSet drops duplicate system privilege strings. Its iteration order is unspecified,
      // so the order in which these constants are appended can differ between runs.
      Set<String> privs = new HashSet<String>();
      privs.addAll(b.systemDefinedPrivileges());
      ArrayList<Privilege> list = b.loadPrivileges(_privXml);
      for (String privString : privs) {
         // Each system privilege string must contain a dot. The part before the first dot is the
         // second constructor argument, for example Group.Read gives Group.
         int idx = privString.indexOf('.');
         // System-defined privileges are always created with onParent false.
         Privilege priv = new Privilege(privString, privString.substring(0, idx), false);
         list.add(priv);
      }
      String file = _packagePath + "/Privilege.java";
      beginFile(file);
      emitLine("package ", _packageName,";");
      emitLine("import java.util.*;");
      emitLine();
      emitLine("public class Privilege {");
      indent();
      emitLine("public Privilege(String id, boolean onParent) {");
      indent();
      emitLine("_id = id;");
      emitLine("_onParent = onParent;");
      // The generated constructor registers each instance under its id. A later constant with the
      // same id replaces the earlier map entry.
      emitLine("_map.put(_id, this);");
      unindent();
      emitLine("}");
      emitLine("public String getId() { return _id; }");
      emitLine("public boolean isOnParent() { return _onParent; }");
      emitLine("public String toString() { return _id; }");
      emitLine();
      emitLine("public static Privilege getPrivilege(String id) {");
      indent();
      emitLine("return _map.get(id);");
      unindent();
      emitLine("}");
      emitLine();
      emitLine("private String _id;");
      emitLine("private boolean _onParent;");
      // The map is emitted before the constants. Static initializers run in textual order, so the
      // map already exists when the constants' constructors put into it.
      emitLine("private static HashMap<String, Privilege> _map = new HashMap<String, Privilege>();");
      emitLine();
      for(Privilege priv : list) {
         emitPartial("public static final Privilege ");
         // Constant names replace dots with underscores and are upper-cased; for example
         // Group.Read becomes GROUP_READ.
         emitPartial(priv.GetId().replace('.', '_').toUpperCase(), " = ");
         emitLine("new Privilege(\"", priv.GetId(), "\", ", String.valueOf(priv.IsOnParent()), ");");
      }
      unindent();
      emitLine("}");
      endFile();
   }

   // generate ManagedObject&DataObject classes and their nested classes
   private void emitObject(EvdatixType.Object obj)
   {
      // Dispatches on the runtime kind of the object. Any other kind produces no file of its own,
      // but its nested objects are still visited.
      if(obj instanceof EvdatixType.ManagedObject)
      emitManagedObject((EvdatixType.ManagedObject)obj);
      else if (obj instanceof EvdatixType.DataObject)
         emitShadowDataObject((EvdatixType.DataObject)obj);
      // Nested objects are visited even when the parent was filtered out, because each emit method
      // applies its own shouldGenerateFor check.
      for (EvdatixType.Object o : obj.getNestedList()) {
         emitObject(o);   // recursive process of nested types
      }
   }

   /**
    * Emits a shadow interface that holds only the managed-typed properties of a data object, each
    * as a no-argument method returning the stub class.
    */
   private void emitShadowDataObject(EvdatixType.DataObject dataObj)
   {
      // The path is computed before the filter check, but no file is opened for an object that is
      // skipped.
      String filePath = _shadowPackagePath + "/" + dataObj.getWsdlName() + ".java";
      // only generate a file if it meets the criteria
      if (!shouldGenerateFor(dataObj))
           return;
      beginFile(filePath);
      emitLine("package ", _shadowPackageName, ";");
      // The wildcard import brings in the stub classes that the interface methods return.
      emitLine("import ", _packageName, ".*;");
      // emit class declaration
      emitPartial("public interface ", dataObj.getWsdlName());
      // if the class derives from other classes
      EvdatixType.Object baseObj = dataObj.getBaseObject();
      // A base of DataObject, MethodFault or RuntimeFault is dropped, so interfaces for direct
      // subclasses of those roots extend nothing. Any other base is extended by its WSDL name,
      // which names the base's shadow interface.
      if(baseObj != null && !baseObj.getWsdlName().equals("DataObject") &&
            !baseObj.getWsdlName().equals("MethodFault") && !baseObj.getWsdlName().equals("RuntimeFault") )
         emitPartial(" extends ", baseObj.getWsdlName());
      emitLine(" {");
      indent();
      for (EvdatixType.Property prop : dataObj.getPropertyList()) {
         EvdatixType propType = prop.getType();
         // Properties of non-managed types are skipped, so a shadow interface may end up with no
         // methods.
         if(!shouldGenerateFor(dataObj, prop) || !propType.isManaged())
            continue;
         String evdatixTypeName = evdatixTypeName(propType);
         emitLine(evdatixTypeName, " ", prop.getName(), "();");
         emitLine();
      }
      unindent();
      emitLine("}");
      endFile();
   }

   // emit the body of a MangedObject
   private void emitManagedObject(EvdatixType.ManagedObject moObj)
   {
      // The filters run before any file is opened. A skipped object creates no output and adds no
      // names to the Operation enum.
      if(!shouldGenerateFor(moObj))
         return;
      // EvdatixManagedObject is not generated. Its subclasses extend the hand-written ManagedObject
      // base emitted in emitSupportiveClasses.
      if(moObj.getWsdlName().equals("EvdatixManagedObject"))
      	return;
      beginFile(_packagePath + "/" + moObj.getWsdlName() + ".java");
      emitLine("package ", _packageName, ";");
      // Unqualified names in generated code, such as VimPortType and ManagedObjectReference,
      // resolve through these imports. The annotation import supplies @privilege, @version and
      // @subprivileges.
      emitLine("import ", _wsdlPackageName, ".*;");
      emitLine("import ", _wsdlPackageName, ".annotation.*;");
      emitLine("import com.vmware.core.PropertyManager;");
      emitLine("import com.vmware.core.UnknownRemoteException;");
      emitLine();
      emitComments(moObj.getComment());
      emitPartial("public class ", moObj.getWsdlName());
      EvdatixType.Object baseObject = moObj.getBaseObject();
      if(baseObject!=null) {
        String base = baseObject.getWsdlName();
        // The EVDATIX root type maps to the generated ManagedObject base, which adds the factory,
        // the port and the property plumbing.
        if(base.equals("EvdatixManagedObject"))
          base = "ManagedObject";
         emitLine(" extends ", base);
      }
      emitLine(" {");
      indent();
      // Every generated stub class has the same five-argument constructor. It forwards everything
      // to ManagedObject, which stores the factory, port, property manager and task monitor that
      // the getters and methods use.
      emitLine("public ", moObj.getWsdlName(), "(com.vmware.core.ManagedObjectFactory factory, VimPortType vimPortType, PropertyManager propManager, TaskMonitor taskMonitor, ManagedObjectReference mor) {");
      indent();
      emitLine("super(factory, vimPortType, propManager, taskMonitor, mor);");
      unindent();
      emitLine("}");
      emitLine();
      // Each kept property becomes a getter. The getter's body depends on the property type, but
      // it always fetches the value by the real property name through the property manager.
      for (EvdatixType.Property prop : moObj.getPropertyList()) {
         EvdatixType evdatixType = prop.getType();
         if(!shouldGenerateFor(moObj, prop))
            continue;
         emitComments(prop.getComment());
         // The annotation is written after the doc comment, so it attaches to the getter that
         // follows.
         if (prop.getPrivilegeId() != null) {
            emitLine("@privilege(\"", prop.getPrivilegeId(), "\") ");
         }
         String evdatixTypeName = evdatixTypeName(evdatixType);
         String accessorPrefix = prop.getAccessorPrefix();
         String propName = prop.getName();
         // A getter named from "type" would clash with getType() inherited from
         // ManagedObjectReference, which the constructor uses. Only the method name is renamed;
         // the property path passed to the property manager keeps the real name.
         String getterName = propName;
         if (propName.equals("type"))
            getterName = "managedObjectType";
         // The prefix is uncapitalized and the name is capitalized. Example: prefix get and
         // property config give getConfig(), while property type gives getManagedObjectType().
         emitLine("public ", evdatixTypeName, " ", EmitterUtils.uncapitalize(accessorPrefix), capitalize(getterName), "() {");
         indent();
         if (evdatixType.isManaged())
         {
            // Managed values arrive as references and are turned into stub objects. Arrays go
            // through ArrayOfManagedObject, which needs the element class.
            if (evdatixType.isArray())
            {
               emitPartial("ManagedObjectReference mors[] = (ManagedObjectReference[])");
               emitLine("_propManager.getProperty(this, \"", propName, "\");");
               // Strips the trailing [] from the array type name to get the element class; for
               // example Folder[] gives Folder.class.
               String baseName = evdatixTypeName.substring(0, evdatixTypeName.length() - 2);
               emitLine("return ArrayOfManagedObject(mors, " + baseName + ".class);");
            }
            else
            {
               emitPartial("ManagedObjectReference mor = (ManagedObjectReference)");
               emitLine("_propManager.getProperty(this, \"", propName, "\");");
               // The factory maps the reference to its stub object, which is then cast to the
               // property's stub class.
               emitLine("return (", evdatixTypeName, ") _factory.getManagedObject(mor);");
            }
         }
         else if (evdatixType.isArray() || evdatixType.isEnum()
                 || evdatixType.getTypeId() == EvdatixType.TypeId.DATETIME
                 || evdatixType.getTypeId() == EvdatixType.TypeId.BINARY
                 || evdatixType.getTypeId() == EvdatixType.TypeId.URI)
         {
            // Arrays, enums, date, binary and URI values are returned as a plain cast of whatever
            // the property manager yields.
            emitLine("return (", evdatixTypeName, ") _propManager.getProperty(this, \"", propName, "\");");
         }
         else if (evdatixType.isPrimitive())
         {
            // Primitive values come back as objects and are parsed again from their string form. A
            // null result maps to false for booleans and to 0 for numeric types.
            emitLine("Object retval = _propManager.getProperty(this, \"", propName, "\");");
            emitLine("if (retval == null) {");
            indent();
            // Types not listed in the switch, such as string-like ones, keep null as the return
            // value for a missing property.
            String retval = "null";
            switch (evdatixType.getTypeId()) {
               case BOOLEAN:
                  retval = "false";
                  break;
               case BYTE:
               case SHORT:
               case INT:
               case LONG:
               case FLOAT:
               case DOUBLE:
                  retval = "0";
                  break;
            }
            emitLine("return " + retval + ";");
            unindent();
            emitLine("}");
            // For string-like types the prefix is empty, so the emitted line is just return
            // (retval.toString());.
            emitLine("return ", getPrimitiveBoxingPrefix(evdatixType), "(retval.toString());");
         }
         else
         {
            // general structs
            emitLine("return (", evdatixTypeName, ") _propManager.getProperty(this, \"", propName, "\");");
         }
         unindent();
         emitLine("}");
         emitLine();
      }
      emitLine();

      // emit each method in evdatix file
      for(EvdatixType.Method method : moObj.getMethodList()) {
         // A skipped method generates no code and adds no entry to the Operation enum.
         if(!shouldGenerateFor(moObj, method))
            continue;
         // The name is recorded even for task methods, which later get both a sync and an async
         // stub. It feeds the Operation enum, one constant per generated EVDATIX method, in emission
         // order.
         methods.add(uncapitalize(method.getWsdlName()));

         // A task method gets an extra synchronous wrapper first. The wrapper calls the
         // Task-returning method emitted further below, waits through the task monitor and
         // converts the result to the declared return type.
         if(method.isTask()) {
            emitComments(method.getComment());
            if(method.getPrivilegeId() != null)
               emitLine("@privilege(\"", method.getPrivilegeId(), "\") ");
            emitSubprivilege(method);
            if(method.getVersion() != null)
               emitLine("@version(\"", method.getVersion().getSimpleName(), "\") ");
            emitPartial("public ");
            String evdatixTypeName = evdatixTypeName(method.getReturnType());
            emitPartial(evdatixTypeName);
            // remove _task in 'reconfigVM_Task'
            String mName = uncapitalize(method.getWsdlName());
            // Task method names must contain an underscore. The name is cut at the last one, so
            // reconfigVM_Task becomes reconfigVM.
            int p = mName.lastIndexOf('_');
            emitPartial(" ", mName.substring(0, p), "(");
            // The wrapper forwards its own parameters to the Task-returning method on this object,
            // so unlike the port call this list does not start with this.
            StringBuilder paramList = new StringBuilder("(");  // param list used for vimPortType stub call
            List<EvdatixType.Parameter> params = method.getParameterList();
            final int paramSize = params.size();
            // Each kept parameter after the first is preceded by the separator.
            String sep = "";
            // Parameters outside the target version are left out of both the signature and the
            // forwarded list, which keeps the two in step.
            for(int i = 0; i<paramSize; i++) {
               EvdatixType.Parameter param = params.get(i);
               if (!shouldGenerateFor(param)) {
                  continue;
               }
               emitPartial(sep);
               paramList.append(sep);
               sep = ", ";
               EvdatixType paramEvdatixType = param.getType();
               // Optional non-array primitives use boxed types, so callers can pass null for a
               // value they do not set.
               if (paramEvdatixType.isOptional() && paramEvdatixType.isPrimitive() && !paramEvdatixType.isArray())
                  emitPartial(getPrimitiveParam(paramEvdatixType));
               else
                  emitPartial(evdatixTypeName(paramEvdatixType));
               emitPartial(" ");
               emitPartial(param.getName());
               paramList.append(param.getName());
            }
            emitPartial(")");
            paramList.append(')');
            emitLine();
            indent();
            emitPartial("throws ");
            List<EvdatixType.DataObject> faults = method.getFaultList();
            if(faults!=null && faults.size()>0) {
               for(EvdatixType.DataObject fault : faults)
               {
                  String faultWsdlName = fault.getWsdlName();
                  // Four common faults are written in the throws clause under their counterparts
                  // in the core package. Every other fault keeps its WSDL name.
                  if(faultWsdlName.equals("InvalidArgument"))
                     faultWsdlName = "com.vmware.core.InvalidArgument";
                  else if(faultWsdlName.equals("InvalidProperty"))
                     faultWsdlName = "com.vmware.core.InvalidProperty";
                  else if(faultWsdlName.equals("InvalidType"))
                     faultWsdlName = "com.vmware.core.InvalidType";
                  else if(faultWsdlName.equals("ManagedObjectNotFound"))
                     faultWsdlName = "com.vmware.core.ManagedObjectNotFound";
                  emitPartial(faultWsdlName);
                  // Each fault is followed by a comma because the clause always ends with the
                  // fixed entries written next.
                  emitPartial(", ");
               }
            }

            // Besides the declared faults, the wrapper declares the core RuntimeFault and
            // TaskFailedException, which monitorTask declares.
            emitLine("com.vmware.core.RuntimeFault, TaskFailedException {");
            emitPartial("Task task = ");
            emitLine(uncapitalize(method.getWsdlName()), paramList.toString(), ";");
            // monitorTask blocks until the task finishes and returns its result object, which the
            // lines below convert.
            emitLine("Object retval = _taskMonitor.monitorTask(task);");
            EvdatixType returnType = method.getReturnType();
            // Managed results are references, converted the same way as managed property values.
            if (returnType.isManaged())
            {
               if (returnType.isArray())
               {
                  emitLine("ManagedObjectReference[] mors = (ManagedObjectReference[])retval;");
                  String baseName = evdatixTypeName.substring(0, evdatixTypeName.length() - 2);
                  emitLine("return ArrayOfManagedObject(mors, " + baseName + ".class);");
               }
               else
               {
                  emitLine("ManagedObjectReference mor = (ManagedObjectReference)retval;");
                  emitLine("return (", evdatixTypeName, ") _factory.getManagedObject(mor);");
               }
            }
            else if (returnType.isArray() || returnType.isEnum()
            	 || returnType.getTypeId() == EvdatixType.TypeId.DATETIME
                 || returnType.getTypeId() == EvdatixType.TypeId.BINARY
                 || returnType.getTypeId() == EvdatixType.TypeId.URI)
               emitPartial("return (" + evdatixTypeName + ") retval;");
            else if (!returnType.isVoid() && returnType.isPrimitive()) {
               // Primitive results are parsed again from their string form. A void return type
               // gets no return statement at all.
               emitLine("return ", getPrimitiveBoxingPrefix(returnType), "(retval.toString());");
            }
            else if (!returnType.isVoid()) {
         	   emitPartial("return (" + evdatixTypeName + ") retval;");
            }
            unindent();
            emitLine("}");
            emitLine();
         }

         // Every kept method, task or not, gets this stub that calls the web-service port
         // directly.
         emitComments(method.getComment());
         if(method.getPrivilegeId() != null)
            emitLine("@privilege(\"", method.getPrivilegeId(), "\") ");
         emitSubprivilege(method);
         if(method.getVersion() != null)
            emitLine("@version(\"", method.getVersion().getSimpleName(), "\") ");
         emitPartial("public ");
         String evdatixTypeName = evdatixTypeName(method.getReturnType());
         // A task method returns the Task stub for the reference the port gives back, whatever its
         // declared return type is.
         if(method.isTask())
         {
            emitPartial("Task");
         } else {
            emitPartial(evdatixTypeName);
         }
         emitPartial(" ", uncapitalize(method.getWsdlName()), "(");
         // The port call passes this first, because each stub is itself a ManagedObjectReference.
         // Each kept parameter is appended after a comma, so parameters spec and force give (this,
         // spec, force).
         StringBuilder paramList = new StringBuilder("(this");  // param list used for vimPortType stub call
         List<EvdatixType.Parameter> params = method.getParameterList();
         final int paramSize = params.size();
         // Each kept parameter after the first in the signature is preceded by the separator.
         String sep = "";
         for(int i = 0; i<paramSize; i++) {
            EvdatixType.Parameter param = params.get(i);
            if (!shouldGenerateFor(param))
               continue;
            emitPartial(sep);
            sep = ", ";
            EvdatixType paramEvdatixType = param.getType();
            if (paramEvdatixType.isOptional() && paramEvdatixType.isPrimitive() && !paramEvdatixType.isArray())
               emitPartial(getPrimitiveParam(paramEvdatixType));
            else
               emitPartial(evdatixTypeName(paramEvdatixType));
            emitPartial(" ");
            emitPartial(param.getName());
            paramList.append(", ");
            paramList.append(param.getName());
         }
         emitPartial(")");
         paramList.append(')');
         emitLine();
         indent();
         emitPartial("throws ");
         // The throws clause is built the same way as for the synchronous wrapper, with the same
         // four faults mapped to their core-package counterparts.
         List<EvdatixType.DataObject> faults = method.getFaultList();
         if(faults!=null && faults.size()>0) {
            for (EvdatixType.DataObject fault : faults) {
               String faultWsdlName = fault.getWsdlName();
               if (faultWsdlName.equals("InvalidArgument"))
                  faultWsdlName = "com.vmware.core.InvalidArgument";
               else if (faultWsdlName.equals("InvalidProperty"))
                  faultWsdlName = "com.vmware.core.InvalidProperty";
               else if (faultWsdlName.equals("InvalidType"))
                  faultWsdlName = "com.vmware.core.InvalidType";
               else if (faultWsdlName.equals("ManagedObjectNotFound"))
                  faultWsdlName = "com.vmware.core.ManagedObjectNotFound";
               emitPartial(faultWsdlName);
               emitPartial(", ");
            }
         }

         // Beyond the declared faults, the stub declares only the core RuntimeFault. The catch
         // clauses below translate port exceptions into these types.
         emitLine("com.vmware.core.RuntimeFault {");
         // The body is wrapped in try so that the catch chain emitted after it can translate port
         // faults.
         emitLine("try {");
         indent();
         if(method.isTask())
         {
            emitPartial("ManagedObjectReference mor = ");
            emitLine("_vimPortType.", uncapitalize(method.getWsdlName()), paramList.toString(), ";");
            emitLine("return (Task) _factory.getManagedObject(mor);");
         } else if (method.getReturnType().isManaged())
         {
            if(method.getReturnType().isArray())
            {
               emitPartial("ManagedObjectReference[] mors = ");
               emitLine("_vimPortType.", uncapitalize(method.getWsdlName()), paramList.toString(), ";");
               String baseName = evdatixTypeName.substring(0, evdatixTypeName.length() - 2);
               emitLine("return ArrayOfManagedObject(mors, " + baseName + ".class);");
            }
            else
            {
               emitPartial("ManagedObjectReference mor = ");
               emitLine("_vimPortType.", uncapitalize(method.getWsdlName()), paramList.toString(), ";");
               emitLine("return (", evdatixTypeName, ") _factory.getManagedObject(mor);");
            }
         }
         else {
            // A void call is emitted as a bare statement. Any other result is returned exactly as
            // the port gives it.
            if(!method.getReturnType().isVoid())
               emitPartial("return ");
            emitLine("_vimPortType.", uncapitalize(method.getWsdlName()), paramList.toString(), ";");
         }
         unindent();
         emitLine("}");

         // Java rejects a catch of a subclass placed after a catch of its superclass, so the
         // faults are ordered subclass-first before their catches are written.
         List<EvdatixType.Object> sortedFaults = sortByClassHierarchy(method, faults);
         // If a declared fault derives from NoPermission, the declared catches handle that case
         // and no NoPermission wrapper is added.
         boolean foundNoPermission = false;
         for (EvdatixType.Object obj : sortedFaults) {
            if (isDerivedFrom(obj, "NoPermission")) {
               foundNoPermission = true;
               break;
            }
         }
         // if no declared fault derives from NoPermission, wrap NoPermission in PermissionDeniedException
         if (!foundNoPermission)
            emitLine("catch(NoPermission e) { throw new PermissionDeniedException(e);}");

         boolean foundMethodFault = false;
         for (EvdatixType.Object obj : sortedFaults) {
            String faultWsdlName = obj.getWsdlName();
            // NoPermission never gets its own catch in this loop. It is covered only by the
            // PermissionDeniedException wrapper above, when that wrapper is written.
            if (faultWsdlName.equals("NoPermission"))
               continue;
            // Core faults are rethrown as their core-package counterparts. For InvalidProperty the
            // property name from the fault is kept.
            if (faultWsdlName.equals("InvalidArgument"))
               emitLine("catch(", faultWsdlName, " e) { throw new com.vmware.core.InvalidArgument(e);}");
            else if (faultWsdlName.equals("InvalidProperty"))
               emitLine("catch(", faultWsdlName, " e) { throw new com.vmware.core.InvalidProperty(e.getName(),e);}");
            else if (faultWsdlName.equals("InvalidType"))
               emitLine("catch(", faultWsdlName, " e) { throw new com.vmware.core.InvalidType(e);}");
            else if (faultWsdlName.equals("ManagedObjectNotFound"))
               emitLine("catch(", faultWsdlName, " e) { throw new com.vmware.core.ManagedObjectNotFound(e);}");
            else if(faultWsdlName.equals("MethodFault")) {
               // MethodFault is wrapped in the core RuntimeFault. The sort places it after any
               // declared fault that derives from it.
               emitLine("catch(", faultWsdlName, " e) { throw new com.vmware.core.RuntimeFault(e);}");
               foundMethodFault = true;
            }
            else
               emitLine("catch(", faultWsdlName, " e) { throw e;}");
         }

         // if no catch block for MethodFault is generated, add one for RuntimeFault at the end
         if (!foundMethodFault)
            emitLine("catch(RuntimeFault e) { throw new com.vmware.core.RuntimeFault(e);}");

         // Any remaining remote exception from the port is wrapped in UnknownRemoteException, so
         // the stub does not declare RemoteException.
         emitLine("catch(java.rmi.RemoteException e) { throw new UnknownRemoteException(e);}");
         unindent();
         emitLine("}");
      }
      unindent();
      emitLine("}");
      endFile();
   }

   /**
    * Maps a model type to the Java type name written into generated code. The array flag adds one
    * [] after the element name, so an INT array gives int[] and a BINARY array gives byte[][].
    */
   private String evdatixTypeName(EvdatixType type)
   {
      String str;
      switch (type.getTypeId()) {
         case BOOLEAN:
            str = "boolean";
            break;
         case BYTE:
            str = "byte";
            break;
         case SHORT:
            str = "short";
            break;
         case INT:
            str = "int";
            break;
         case LONG:
            str = "long";
            break;
         case FLOAT:
            str = "float";
            break;
         case DOUBLE:
            str = "double";
            break;
         case URI:
            str = "org.apache.axis.types.URI";
            break;
         case BINARY:
            str = "byte[]";
            break;
         case STRING:
            str = "String";
            break;
         case DATETIME:
            str = "java.util.Calendar";
            break;
         case TYPENAME:
            str = "String";
            break;
         case METHODNAME:
            str = "String";
            break;
         case PROPPATH:
            str = "String";
            break;
         case ANY:
            str = "Object";
            break;
         case VOID:
            str = "void";
            break;
         case ENUM:
            // An enum type is named by its object's WSDL name.
            str = type.getObject().getWsdlName();
            break;
         case MANAGED:
            EvdatixType.Object t  = type.getObject();
            // A managed type without an object falls back to the generated ManagedObject base
            // class.
            if(t != null)
               str = t.getWsdlName();
            else
               str = "ManagedObject";
            break;
         case DATA:
            t = type.getObject();
            if(t != null) {
               // Fields typed as the base evdatix.MethodFault are exposed as LocalizedMethodFault.
               // Subclass faults keep their own type.
               if (t.isFault() && t.getQualifiedEvdatixType().equals("evdatix.MethodFault"))
                  str = "LocalizedMethodFault";
               else
                  str = t.getWsdlName();
            } else
               str = DataObject.class.getSimpleName();
               break;
            default:
               // An unmapped type id stops generation with a RuntimeException that names the id.
               throw new RuntimeException("Unexpected object type : " + type.getTypeId());
      }
      if(type.isArray())
         str = str + "[]";
      return str;
  }

   /**
    * Returns the parse call written before (retval.toString()) in generated code. For INT it gives
    * Integer.parseInt(retval.toString()). String-like ids get an empty prefix, so their string is
    * returned as is.
    */
   private String getPrimitiveBoxingPrefix(EvdatixType type) {
      String str;
      switch (type.getTypeId()) {
         case BOOLEAN:
            str = "Boolean.parseBoolean";
            break;
         case BYTE:
            str = "Byte.parseByte";
            break;
         case SHORT:
            str = "Short.parseShort";
            break;
         case INT:
            str = "Integer.parseInt";
            break;
         case LONG:
            str =  "Long.parseLong";
            break;
         case FLOAT:
            str =  "Float.parseFloat";
            break;
         case DOUBLE:
            str = "Double.parseDouble";
            break;
         case URI:
         case BINARY:
         case STRING:
         case TYPENAME:
         case METHODNAME:
         case PROPPATH:
         		str = "";
         		break;
         default:
            // Any other id, such as DATETIME or ENUM, raises a RuntimeException, so callers use
            // this only for primitive types.
            throw new RuntimeException("Unexpected object type : " + type.getTypeId());
      }
      return str;
   }

   /**
    * Gives the boxed wrapper name for boolean and numeric ids, so optional parameters can be null;
    * INT gives Integer. Any other id falls back to evdatixTypeName, which adds its own [].
    */
   private String getPrimitiveParam(EvdatixType type) {
      String str;
      switch (type.getTypeId()) {
         case BOOLEAN:
            str = "Boolean";
            break;
         case BYTE:
            str = "Byte";
            break;
         case SHORT:
            str = "Short";
            break;
         case INT:
            str = "Integer";
            break;
         case LONG:
            str =  "Long";
            break;
         case FLOAT:
            str =  "Float";
            break;
         case DOUBLE:
            str = "Double";
            break;
        default:
         		return evdatixTypeName(type);
      }
      // The array suffix is applied here only to the wrapper names from the switch.
      if (type.isArray())
         str = str + "[]";
      return str;
   }

   /**
    * Wraps the model comment in a Javadoc block and passes the text to emitLine unchanged. A null
    * or empty comment emits nothing.
    */
   private void emitComments(String comments)
   {
      if(comments==null || comments.isEmpty())
         return;
      emitLine("/**");
      emitLine(comments);
      emitLine("*/");
   }

   /**
    * @param method a method of the evdatix object
    * @return whether a matching method declaration exists on the object's type and should be generated
    */
   @Override
   public boolean shouldGenerateFor(EvdatixType.Object dataObj, EvdatixType.Method method) {
      // A null object cannot be looked up, so its methods are not generated.
      if(dataObj == null)
         return false;
      // Any exception thrown during the lookup is treated as do not generate.
      try {
         String className = dataObj.getQualifiedEvdatixType();
         // The qualified name is resolved through the processing environment. An unknown type
         // gives null, and the method is skipped.
         TypeDeclaration classDecl = _env.getTypeDeclaration(className);
         if(classDecl == null)
            return false;
         for (MethodDeclaration m : classDecl.getMethods()) {
            if(m.getSimpleName().equals(method.getName())) {
               // A EVDATIX method matches only on both name and parameter count, which resolves
               // overloads by arity. The model holds only the parameters of the target version, so
               // only those declared parameters are counted. The first match decides the result.
               if(countModelParameters(m, classDecl) != method.getParameterList().size())
                  continue;
               // The helper decides from the matching method declaration together with its
               // enclosing type.
               return utils.shouldGenerateFor(m, classDecl);
            }
         }
      }
      catch (Exception e) {
         return false;
      }
         // If no declaration matches on both name and count, the method is skipped.
         return false;
   }

      /**
       * @param prop
       * @return checks the property getter on the object's type, falling back to the object itself
       */
   @Override
   public boolean shouldGenerateFor(EvdatixType.Object dataObj, EvdatixType.Property prop) {
      // Looks in the declaring type for a no-argument method named after the property, which is
      // the getter form.
      try {
         String className = dataObj.getQualifiedEvdatixType();
         TypeDeclaration classDecl = _env.getTypeDeclaration(className);
         if(classDecl != null) {
            for (MethodDeclaration m : classDecl.getMethods()) {
               if (m.getParameters().size() != 0)
                  continue;
               // The first such method decides. If none matches, or the lookup throws, the
               // decision falls back to the object as a whole.
               if (m.getSimpleName().equals(prop.getName()))
                  return utils.shouldGenerateFor(m, classDecl);
            }
         }
      }
      catch(Exception ex) {

      }
      return shouldGenerateFor(dataObj);
   }

      /**
       * @param param
       * @return false if param should be ignore
       */
   @Override
   public boolean shouldGenerateFor(EvdatixType.Parameter param) {
       // An unversioned parameter is always kept. A versioned one is kept only when
       // VersionUtil.isAncestor returns true for the target version and the parameter's version.
       if(param.getVersion() == null)
           return true;
       else
           return VersionUtil.isAncestor(VersionUtil.getTargetVersion(), param.getVersion());
   }

      /**
       * @param data
       * @return false if @param data should be ignored
       */
   @Override
   public boolean shouldGenerateFor(EvdatixType.Object data) {
      // Passes the type declaration to the helper as both arguments. Any exception thrown during
      // the check makes the result false.
      try {
         String className = data.getQualifiedEvdatixType();
         TypeDeclaration classDecl = _env.getTypeDeclaration(className);
         return utils.shouldGenerateFor(classDecl, classDecl);
      }
      catch (Exception e) {
         return false;
      }
   }

   private void emitSubprivilege(EvdatixType.Method method) {
      Map<String,String> subprivilegeMap = method.getSubclassPrivileges();
      if (subprivilegeMap != null) {
         emitLine("@subprivileges({");
         indent();
         Set<Map.Entry<String, String>> subprivileges = subprivilegeMap.entrySet();
         Iterator<Map.Entry<String, String>> it = subprivileges.iterator();
         // The iterator and the index advance together. The index only decides whether an entry's
         // closing parenthesis gets a trailing comma.
         final int size = subprivileges.size();
         for (int i=0; i<size; i++) {
            Map.Entry<String, String> subprivilege = it.next();
            String className = subprivilege.getKey();
            int pos = className.lastIndexOf('.');
            if (pos != -1) {
               className = className.substring(pos + 1);
            }
            String privilegeId = subprivilege.getValue();
            emitLine("@subprivilege (");
            indent();
            emitLine("className = \"", className, "\",");
            emitLine("privilegeId = \"", privilegeId, "\"");
            unindent();
            if (i < size - 1) {
               emitLine("),");
            } else {
               emitLine(")");
            }
         }
         unindent();
         emitLine("})");
      }
   }

   /**
    * generate all supportive classes
    */
   private void emitSupportiveClasses()
   {
      // This file is opened through super.beginFile, so the HTML page gets no // header line.
      super.beginFile(_packagePath + "/package.html");
      emitLine("<html><body>");
      emitLine("Automatically generates Java stub classes of all managed objects types in VI SDK.");
      emitLine("</body></html>");
      endFile();
      // emit base class , ManagedObject
      beginFile(_packagePath + "/ManagedObject.java");
      emitLine("package ", _packageName, ";");
      emitLine("import ", _wsdlPackageName, ".*;");
      emitLine("import ", _wsdlPackageName, ".annotation.*;");
      emitLine("import com.vmware.core.PropertyManager;");
      emitLine("import java.lang.reflect.*;");
      emitLine();
      emitLine("/**");
      emitLine(" * <code>ManagedObject</code> is the base class for all managed objects.<br>");
      emitLine(" * <code>ManagedObject</code> is a <code>ManagedObjectReference</code> and can be used in any API takes a <code>ManagedObjectReference</code> as an argument.");
      emitLine(" */");
      // The generated base is itself a ManagedObjectReference. That is why any stub can be passed
      // where a reference is expected, and why the stubs pass this as the first port argument.
      emitLine("public class ManagedObject extends ManagedObjectReference implements com.vmware.core.ManagedObject {");
      indent();
      emitLine("// all method calls are redirected to the web service stub: _vimPortType");
      emitLine("protected final VimPortType _vimPortType;");
      emitLine("// _factory is used to create other <code>ManagedObject</code>");
      emitLine("protected final com.vmware.core.ManagedObjectFactory _factory;");
      emitLine("// all property getters are delegated to the _propManager");
      emitLine("protected final PropertyManager _propManager;");
      emitLine("// _taskMonitor monitors the state of a task and returns the trask result if any. Used for synchronous operations");
      emitLine("protected final TaskMonitor _taskMonitor;");
      emitLine();
      // serverGuid is read and written by reflection. If the field does not exist, the lookup
      // fails without an error and the copy below is skipped.
      emitLine("private static Field _serverGuidField;");
      emitLine("static {");
      indent();
      emitLine("try {");
      emitLine("_serverGuidField = ManagedObjectReference.class.getDeclaredField(\"serverGuid\");");
      emitLine("_serverGuidField.setAccessible(true);");
      emitLine("} catch (Exception e) {}");
      unindent();
      emitLine("}");
      emitLine();
      emitLine("public ManagedObject(com.vmware.core.ManagedObjectFactory factory, VimPortType vimPortType, PropertyManager propManager, TaskMonitor taskMonitor, ManagedObjectReference mor) {");
      indent();
      emitLine("_propManager = propManager;");
      emitLine("_vimPortType = vimPortType;");
      emitLine("_taskMonitor = taskMonitor;");
      emitLine("_factory = factory;");
      // Copies value, type and, when available, serverGuid from the given reference, so the stub
      // carries the same identity as that reference.
      emitLine("this.set_value(mor.get_value());");
      emitLine("this.setType(mor.getType());");
      emitLine("if(_serverGuidField != null) {");
      indent();
      emitLine("try {");
      emitLine("// serverGuid is an internal field of class ManagedObjectReference which is in Logan only");
      emitLine("_serverGuidField.set(this, _serverGuidField.get(mor));");
      emitLine("} catch (Exception e) {}");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      emitLine("public com.vmware.core.ManagedObjectFactory getFactory() {return _factory;}");
      emitLine();
      emitLine("/**");
      emitLine(" * convert an array of ManagedObjectReference to an array of ManagedObject using the AbstractManagedObjectFactory");
      emitLine(" */");
      // The generated helper builds a typed array by reflection on the element class and converts
      // each reference through the factory. A null input array returns null.
      emitLine("<T extends ManagedObject> T[] ArrayOfManagedObject(ManagedObjectReference[] mors, Class<T> moClass) {");
      indent();
      emitLine("if (mors == null) return null;");
      emitLine("int size = mors.length;");
      emitLine("T[] objs = (T[]) java.lang.reflect.Array.newInstance(moClass, size);");
      emitLine("for(int i=0;i<size;i++) {");
      indent();
      emitLine("objs[i] = (T) _factory.getManagedObject((com.vmware.core.ManagedObjectReference)mors[i]);");
      unindent();
      emitLine("}");
      emitLine("return objs;");
      unindent();
      emitLine("}");
      emitLine();
      unindent();
      emitLine("}");
      endFile();

      // emit TaskFailedException class
      beginFile(_packagePath + "/TaskFailedException.java");
      emitLine("package ", _packageName, ";");
      emitLine("import ", _wsdlPackageName, ".*;");
      emitLine();
      emitLine("public class TaskFailedException extends Exception {");
      indent();
      emitLine("public TaskFailedException(LocalizedMethodFault fault) {");
      indent();
      // The exception carries the localized message of a failed task as its message and the
      // underlying fault as its cause.
      emitLine("super(fault.getLocalizedMessage(), fault.getFault());");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      endFile();

      //TaskMonitor class
      beginFile(_packagePath + "/TaskMonitor.java");
      emitLine("package ", _packageName, ";");
      emitLine();
      emitLine("/**");
      emitLine(" * monitors the state of a <code>Task</code> and returns task result if any. The calling thread is blocked untill the task compltes or fails.");
      emitLine("*/");
      emitLine("public interface TaskMonitor {");
      indent();
      emitLine("/**");
      emitLine(" * @throws TaskFailedException");
      emitLine(" */");
      // Implementations block until the task ends. The returned object is what the synchronous
      // wrappers convert.
      emitLine("Object monitorTask(Task task) throws TaskFailedException;");
      unindent();
      emitLine("}");
      endFile();

      // PermissionDeniedException class
      beginFile(_packagePath + "/PermissionDeniedException.java");
      emitLine("package ", _packageName, ";");
      emitLine("import ", _wsdlPackageName, ".*;");
      emitLine();
      // The exception is unchecked, so stubs can throw it from their NoPermission catch without
      // declaring it.
      emitLine("public class PermissionDeniedException extends RuntimeException {");
      indent();
      emitLine("public PermissionDeniedException(NoPermission cause) {");
      indent();
      emitLine("super(cause);");
      unindent();
      emitLine("}");
      emitLine("public NoPermission getNoPermissionFault() {");
      indent();
      emitLine("return (NoPermission) getCause();");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      endFile();

      // Emit annotation classes

      //privilege.java
      beginFile(_wsdlPackagePath + "/annotation/privilege.java");
      emitLine("package ", _wsdlPackageName, ".annotation;");
      emitLine("import java.lang.annotation.*;");
      emitLine();
      emitLine("/**");
      emitLine(" * Marker that indicates the privilege ID required to invoke the");
      emitLine(" * annotated method.");
      emitLine(" *");
      emitLine(" * Alternately, a privilege ID of \"dynamic\" indicates that the");
      emitLine(" * method depends on the object state or arguments to determine which");
      emitLine(" * privileges are checked.");
      emitLine(" */");
      emitLine("@Documented");
      emitLine("@Retention(RetentionPolicy.RUNTIME)");
      emitLine("public @interface privilege {");
      indent();
      emitLine("String value();");
      unindent();
      emitLine("}");
      endFile();

      //version.java
      beginFile(_wsdlPackagePath + "/annotation/version.java");
      emitLine("package ", _wsdlPackageName, ".annotation;");
      emitLine("import java.lang.annotation.*;");
      emitLine();
      emitLine("/**");
      emitLine(" *  Indicates the method version.");
      emitLine(" */");
      emitLine("@Documented");
      emitLine("@Retention(RetentionPolicy.RUNTIME)");
      emitLine("public @interface version {");
      indent();
      emitLine("String value();");
      unindent();
      emitLine("}");
      endFile();

      //subprivilege.java
      beginFile(_wsdlPackagePath + "/annotation/subprivilege.java");
      emitLine("package ", _wsdlPackageName, ".annotation;");
      emitLine("import java.lang.annotation.*;");
      emitLine();
      emitLine("/**");
      emitLine(" *  Indicates the privilege ID required to invoke the");
      emitLine(" *  annotated method on the named subclass of the object.");
      emitLine(" */");
      // @Target({}) allows subprivilege only as a member value inside another annotation, here the
      // array in subprivileges.
      emitLine("@Target({})");
      emitLine("@Retention(RetentionPolicy.RUNTIME)");
      emitLine("public @interface subprivilege {");
      indent();
      emitLine("String className();");
      emitLine("String privilegeId();");
      unindent();
      emitLine("}");
      endFile();

      //subprivileges.java
      beginFile(_wsdlPackagePath + "/annotation/subprivileges.java");
      emitLine("package ", _wsdlPackageName, ".annotation;");
      emitLine("import java.lang.annotation.*;");
      emitLine();
      emitLine("/**");
      emitLine(" *  Indicates a list of privileges required to invoke the");
      emitLine(" *  annotated method on the named subclass of the object.");
      emitLine(" */");
      // subprivileges is retained at runtime and may be placed only on methods.
      emitLine("@Target(ElementType.METHOD)");
      emitLine("@Retention(RetentionPolicy.RUNTIME)");
      emitLine("public @interface subprivileges {");
      indent();
      emitLine("subprivilege[] value();");
      unindent();
      emitLine("}");
      endFile();
   }


   // return the sorted list
   private ArrayList<EvdatixType.Object> sortByClassHierarchy(EvdatixType.Method method, List<EvdatixType.DataObject> faults) {
      final int size = faults.size();
      ArrayList<EvdatixType.Object> sortedList = new ArrayList<EvdatixType.Object>();
      // With no faults the result is empty, and the caller then adds only its generic catches.
      if (size == 0)
         return sortedList;
      sortedList.add(faults.get(0));
      for(int i = 1; i < size; i++) {
         EvdatixType.Object fault = faults.get(i);
         int insertAt = 0;
         boolean duplicate = false;
         for (insertAt = 0; insertAt < sortedList.size(); insertAt++) {
            EvdatixType.Object curr = sortedList.get(insertAt);
            // A fault with the same WSDL name is reported on standard output and is not inserted a
            // second time.
            if (curr.getWsdlName().equals(fault.getWsdlName())) {
               // duplicated fault: only logged, not added again
               System.out.println("ERROR: duplicated fault " + curr.getWsdlName() + " in " + method.getQualifiedName() + "()");
               duplicate = true;
            }
            if (isDerivedFrom(fault, curr))
               break;
         }
         if (!duplicate)
            sortedList.add(insertAt, fault);
      }
      return sortedList;
   }

   /**
    * Walks up the base chain starting at obja itself and compares class names, so an object counts
    * as derived from itself.
    */
   private boolean isDerivedFrom(EvdatixType.Object obja, EvdatixType.Object objb)
   {
      EvdatixType.Object curobj = obja;
      do {
         if (curobj.getClassName().equals(objb.getClassName()))
            return true;
         curobj = curobj.getBaseObject();
      } while (curobj != null);
      return false;
   }

   /**
    * Walks only the ancestors of obja, not obja itself, and compares each base's class name with
    * the given string.
    */
   private boolean isDerivedFrom(EvdatixType.Object obja, String baseWsdlName)
   {
      EvdatixType.Object curobj = obja;
      do {
         curobj = curobj.getBaseObject();
         if (curobj == null)
            return false;
         if (curobj.getClassName().equals(baseWsdlName))
            return true;
      } while (true);
   }

   @Override
   protected void beginFile(String fileName)
   {
      // Every file opened through this override starts with a do-not-modify header line.
      super.beginFile(fileName);
      emitLine("// DO NOT modify, this class is auto-generated");
   }

   /**
    * The string must have at least two characters. If the first two are capitals the name is kept
    * as it is, so ABCount stays ABCount; otherwise it goes to EmitterUtils, for example
    * QueryConfig becomes queryConfig.
    */
   protected String uncapitalize(String str) {
      if (('A' <= str.charAt(0) && str.charAt(0) <= 'Z') &&
              ('A' <= str.charAt(1) && str.charAt(1) <= 'Z'))
         return str;
      return EmitterUtils.uncapitalize(str);
   }
}
