public class CppPrivilegeEmitter extends PrivilegeValidator {

   CppPrivilegeEmitter(EvdatixApf apf, String options) {
      super(apf, options);
   }

   @Override
   public boolean isBindingEmitter() {
      return true;
   }

   private String GetPrivilegeConstant(String privId)
   {
      // PRIV_ + CAPITALIZE CONSTANT TEXT + REPLACE ALL '.' WITH '_'

      String out = privId.toUpperCase();
      return "PRIV_" + out.replaceAll("\\.", "_");
   }

   public void emitPrivileges() {
      emitLine("/******* AUTOMATICALLY GENERATED CODE - DO NOT EDIT *******/");
      emitLine("#pragma once");
      emitLine();
      emitLine("#include <vmacore/authorizebase.h>");
      emitLine();
      emitLine("namespace Vim {");
      emitLine("namespace Privilege {");
      emitLine();
      indent("struct Entry {");
      emitLine("const char *privId;");
      emitLine("bool isOnParent;");
      unindent("};");
      emitLine();
      emitLine("#ifdef _WIN32");
      emitLine("#define VIM_PRIV_LINKAGE extern __declspec(selectany)");
      emitLine("#else");
      emitLine("#define VIM_PRIV_LINKAGE static");
      emitLine("#endif");

      // Emit privileges constants
      for (Privilege priv : _privList) {
         final String privName = GetPrivilegeConstant(priv.GetId());
         emitLine("VIM_PRIV_LINKAGE const char * const " + privName + " = \"" + priv.GetId() + "\";");
      }
      emitLine();
      emitLine("static const size_t kPrivCount = " + _privList.size() + ";");
      indent("VIM_PRIV_LINKAGE const Entry sPrivileges[" + _privList.size() + "] = {");
      for (Privilege priv : _privList) {
         final String privName = GetPrivilegeConstant(priv.GetId());
         emitLine("{ " + privName + ", " + (priv.IsOnParent() ? "true" : "false") + " },");
      }
      unindent("};");
      emitLine();
      emitLine("class ProviderBase : public Vmacore::Authorize::AppModelProvider {");
      indent("public:");
      indent("void GetPrivileges(std::list<Vmacore::Authorize::PrivilegeDef>& privs) VM_OVERRIDE {");
      indent("for (size_t i = 0; i < kPrivCount; ++i) {");
         emitLine("const std::string& pId = sPrivileges[i].privId;");
         emitLine("const size_t pos = pId.rfind('.');");
         emitLine("privs.push_back(Vmacore::Authorize::PrivilegeDef(");
         emitLine("   pId, pId.substr(0, pos), sPrivileges[i].isOnParent));");
      unindent("}");
      unindent("}");
      unindent("};");
      emitLine();
      emitLine("} // namespace Privilege");
      emitLine("} // namespace Vim");
      emitLine();

      emitLine("namespace Vmacore { namespace Authorize {");
      emitLine("using namespace Vim::Privilege;");
      emitLine("typedef Vim::Privilege::ProviderBase VmomiPrivileges;");
      emitLine("} }");
   }
}
