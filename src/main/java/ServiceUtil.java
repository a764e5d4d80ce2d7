/*
 * Walks the version parent graph from the target version to work out, per service, which other
 * services it imports, its namespace, which versions are generated for it, and whose operations
 * are generated. init() first resolves the target version's service, then records direct imports,
 * closes them transitively, gathers the operation services from supportsManagedObjectsOf
 * annotations, checks them against the import map, and finally sorts versions by service. A
 * version's service comes from Version.getService() or, failing that, from the service annotation
 * on an enclosing type or the nearest package up the package chain. The generation queries read
 * the maps init() fills, and the namespace and target-service getters return fixed values until it
 * has succeeded.
 */
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import evdatix.service;
import evdatix.supportsManagedObjectsOf;

/**
 * Resolves which evdatix service each version belongs to, and from that which services, versions and
 * operations are generated for the target version. Nothing is usable until init() has run to
 * completion.
 */
public class ServiceUtil {
   /**
    * Service of the target version; set by init() and read through getTargetService().
    */
   private service targetService;
   /**
    * Source of type and package declarations when a version has no service attached directly.
    */
   private AnnotationProcessorEnvironment env;
   /**
    * Returned by the namespace lookups before init() has completed.
    */
   private static final String NONE_SERVICENAMESPACE = "";
   /**
    * Service name to the names of services it imports; only direct parents after
    * buildImportSchemaMap, the full transitive set once init() has merged them.
    */
   private HashMap<String,Set<String> > importTypesMap =
      new HashMap<String, Set<String> >();
   /**
    * Service name to the namespace from its service annotation, recorded the first time that
    * service is met.
    */
   private HashMap<String,String> namespaceMap =
      new HashMap<String,String>();
   /**
    * Service name to the versions generated for it; every key of importTypesMap gets a list,
    * possibly empty.
    */
   private HashMap<String,List<Version> > includedVersionsMap =
      new HashMap<String,List<Version>>();
   /**
    * Names of services whose operations and faults are generated: the target service plus those
    * named, directly or through parent versions, by supportsManagedObjectsOf.
    */
   private HashSet<String> includedOpSet = new HashSet<String>();
   private boolean initialized = false;

   /**
    * Package name to its resolved service; a lookup that throws is never stored, so it is retried
    * next time.
    */
   private HashMap<String,service > packageService =
      new HashMap<String,service>();

   public ServiceUtil(AnnotationProcessorEnvironment env) {
      this.env = env;
   }

   void init() {

      /*
       * find the target service
       */
      Version tv = VersionUtil.getTargetVersion();
      try {
         // getService throws when no package up the chain carries a service tag; init() then
         // returns with initialized still false and all the maps empty.
         targetService = getService(tv);
      } catch (Exception e) {
         return;
      }

      /*
       * build import schema map
       */
      buildImportSchemaMap(tv);

      /*
       * make the imports transitively reachable
       */
      for (String kk : importTypesMap.keySet()) {
         HashSet<String > tmpSet = new HashSet<String>();
         mergeImportTypes(kk, tmpSet);
         // Example: with A importing B and B importing C, the merge for A yields {B, C}. Replacing
         // the value of an existing key is not a structural change, so the keySet iteration goes
         // on.
         importTypesMap.put(kk, tmpSet);
      }

      /*
       * build included set
       */
      buildIncludedOpSet(tv);
      // The target service always has its operations generated, even when no
      // supportsManagedObjectsOf annotation is found.
      includedOpSet.add(targetService.name());

      /*
       * sanity check
       */
      if (!importTypesMap.keySet().containsAll(includedOpSet)) {
         // Every operation service must also be reachable through version parents, because only
         // services in the import map get a version list for the queries below.
         throw new RuntimeException("invalid service names : " + includedOpSet);
      }

      // Must run after the import map is final, since its keys decide which services get a version
      // list.
      buildIncludedVersionsMap();

      initialized = true;
   }

   public boolean isIntialized() {
      return initialized;
   }

   /**
    * Adds to tmpSet every service reachable from kk, recursing only into names not already in
    * tmpSet, so cycles between services terminate; tmpSet can end up holding kk itself when a
    * cycle leads back to it. kk must be a key of importTypesMap, otherwise copying the null set
    * throws.
    */
   private void mergeImportTypes(String kk, HashSet<String > tmpSet) {
      Set<String> ss = importTypesMap.get(kk);
      //we need to make the iteration order predicatable
      ArrayList<String> al = new ArrayList<String>(ss);
      //use set operation
      al.removeAll(tmpSet);
      tmpSet.addAll(al);

      for (String vv : al) {
         mergeImportTypes(vv, tmpSet);
      }
   }

   /*
    * For debug purpose only
    *
    */
   public void printSummary() {

      System.out.println("target service : " + getTargetService());
      System.out.println("target name space : " +
         schemaNamespaceId(getTargetService()));

      System.out.println("import type map");

      for (String sName : importTypesMap.keySet()) {
         System.out.println("  Service : " + sName);
         for (String iss : importTypesMap.get(sName)) {
            System.out.println("     import : " + iss);
         }
      }

      System.out.println("");
      System.out.println("namespaceMap");

      for (String ns : namespaceMap.keySet()) {
         System.out.println(
            "  service = " + ns + " : ns = " + namespaceMap.get(ns));
      }

      System.out.println("");
      System.out.println("includedVersionsMap :");

      for (String ns : includedVersionsMap.keySet()) {
         System.out.println("   service : " + ns);
         for (Version cc : includedVersionsMap.get(ns)) {
            System.out.println("     version : " + cc.getName());
         }
      }

      System.out.println("");
      System.out.println("includedOpServiceSet :");

      for (String ss : includedOpSet) {
         System.out.println(" service  :" + ss);
      }
   }

   public boolean shouldGenerateForSchema(String sName,
      Version tv) {
      // Versions are compared by reference. sName must have a list: for a name absent from
      // includedVersionsMap, including any name before init(), ll is null and the loop throws
      // NullPointerException.
      List<Version> ll = includedVersionsMap.get(sName);

      for (Version cc : ll) {
         if (tv == cc) {
            return true;
         }
      }
      return false;
   }

   public boolean shouldGenerateForOps(Version tv) {
      // init() has checked that every name here is an import-map key, so each has a version list.
      for (String ss : includedOpSet) {
         if (shouldGenerateForSchema(ss, tv)) {
            return true;
         }
      }
      return false;
   }

   /*
    *  For operations/faults
    */
   public boolean shouldGenerateForMessages(String sName) {
      return includedOpSet.contains(sName);
   }

   public HashMap<String, Set<String> > getImportTypesMap() {
      return importTypesMap;
   }

   private void buildIncludedVersionsMap() {
      for (String key : importTypesMap.keySet()) {
         List<Version> vs = new ArrayList<Version>();
         includedVersionsMap.put(key, vs);
      }

      Version tv = VersionUtil.getTargetVersion();

      for (Version version : VersionUtil.getVersions()) {
         // Keeps only versions that VersionUtil.isAncestor accepts against the target version, the
         // same test PythonStubEmitter uses to decide which versions to emit.
         if (VersionUtil.isAncestor(tv, version)) {
            /*
             * obtain the version's service
             */
            service serv = getService(version);
            List<Version> ll = includedVersionsMap.get(serv.name());
            // A version whose service is not in the import map has no list and is skipped.
            if (ll != null) {
               ll.add(version);
            }
         }
      }
   }

   /**
    * If tv has no supportsManagedObjectsOf annotation, climbs through parent versions of tv's own
    * service until one has it. Each listed service is added, and the walk repeats from that
    * service's nearest parent version, so the annotations chain across services.
    */
   private void buildIncludedOpSet(Version tv) {

         Version currentVersion = tv;

         supportsManagedObjectsOf supportedMOs =  tv.getSupportedMO();
         String currentService = getService(currentVersion).name();
         while (supportedMOs == null) {
            currentVersion = findParentVersion(currentService,
               currentVersion);
            if (currentVersion == null) {
               break;
            }

            supportedMOs =  currentVersion.getSupportedMO();
         }

         if (currentVersion == null) {
            // No same-service ancestor carries the annotation, so nothing is added.
            return;
         }

         for (String cc : supportedMOs.value()) {
            includedOpSet.add(cc);

            // Example: if version X of service S lists T, the walk continues from the parent of X
            // that belongs to T, found directly or through S's own ancestors; having none is an
            // error.
            Version parentVersion = findParentVersion(cc, currentVersion);
            if (parentVersion == null) {
               throw new RuntimeException("No version found for service : " +
                  cc);
            }
            buildIncludedOpSet(parentVersion);
         }
   }

   /**
    * Looks first among tv's direct parents for one whose service name is theService. Failing that,
    * recurses through the first direct parent with the same service object as tv and returns that
    * result even when it is null, without trying other parents. Returns null when tv has no
    * parents.
    */
   private Version findParentVersion(String theService,
      Version tv) {

      Version theVersion = null;

      Set<Version> parents = VersionUtil.getDirectParents(tv);

      if (parents != null) {
         for (Version vv : parents) {
            String vv_service = getService(vv).name();
            if (theService.equals(vv_service)) {
               theVersion = vv;
               break;
            }
         }

         if (theVersion == null) {
            // This local shadows the field: it holds tv's service, not the target service.
            service targetService = getService(tv);
            /*
             * breadth first
             */
            for (Version vv : parents) {
               if (targetService != getService(vv)) {
                  continue;
               }
               theVersion = findParentVersion(theService, vv);
               break;
            }
         }
      }

      return theVersion;
   }
   /**
    * Registers tv's service and namespace on first sight, then records each direct parent of
    * another service as an import and recurses into it at once. Same-service parents are walked
    * afterwards. A version reached through several paths is walked each time; the set keeps import
    * names unique.
    */
   private void buildImportSchemaMap(Version tv) {
      service thisSchemaService;
      thisSchemaService = getService(tv);

      String thisSchema = thisSchemaService.name();

      if (importTypesMap.containsKey(thisSchema) == false) {
         importTypesMap.put(thisSchema, new HashSet<String>());
         namespaceMap.put(thisSchema, thisSchemaService.namespace());
      }

      Set<String> importList = importTypesMap.get(thisSchema);

      Set<Version> parents = VersionUtil.getDirectParents(tv);

      if (parents == null) {
         return;
      }

      // we need to make the iteration order predicatable
      ArrayList<Version> remainderList = new ArrayList<Version> (parents);
      Iterator<Version> it = remainderList.iterator();
      while (it.hasNext()) {
         Version vv = it.next();
         service tt = getService(vv);
         if (tt.name().equals(thisSchema) == false) {
            importList.add(tt.name());

            buildImportSchemaMap(vv);

            // Removing it leaves only same-service parents in remainderList for the second loop.
            it.remove();
         }
      }
      /*
       * breadth first
       */
      for (Version vv : remainderList) {
         buildImportSchemaMap(vv);
      }
   }

   public String schemaNamespaceId(Version tv) {
      if (!initialized) {
         return NONE_SERVICENAMESPACE;
      }

      // After init(), a service missing from namespaceMap makes the lookup below return null.
      service target = getService(tv);
      return schemaNamespaceId(target.name());
   }

   public String effectiveNamespaceId(Version tv) {
      String wsdlName = tv.getWsdlName();
      // A non-empty WSDL name on the version takes precedence over its service's namespace.
      if (!wsdlName.isEmpty()) {
         return wsdlName;
      } else {
         return schemaNamespaceId(tv);
      }
   }

   /*
    * Find the namspace of the service
    *
    */
   public String schemaNamespaceId(String serviceName) {

      if (!initialized) {
         return NONE_SERVICENAMESPACE;
      }

      return namespaceMap.get(serviceName);
   }

   /*
    * Get the service
    *
    */

   public service getService(Version tv) {
      // The base Version always returns null here, so the declaration lookup below runs unless a
      // subclass supplies the service.
      service serv = tv.getService();
      if (serv != null) {
         return serv;
      }

      /*
       * Go find service if not
       * Start with tv's qualified name
       */

      TypeDeclaration td = env.getTypeDeclaration(tv.getName());
      // The type's own service annotation is not consulted; the search starts at its enclosing
      // type or, for a top-level type, its package.
      TypeDeclaration declaring = td.getDeclaringType();

      if (declaring != null) {
         serv = getService(declaring);
      } else {
         serv = getService(td.getPackage());
      }

      return serv;
   }

   private service getService(TypeDeclaration typeDecl) {
      service typeService = typeDecl.getAnnotation(service.class);

      if (typeService != null) {
         return typeService;
      }
      TypeDeclaration declaring = typeDecl.getDeclaringType();

      if (declaring != null) {
         return getService(declaring);
      } else {
         return getService(typeDecl.getPackage());
      }
   }

   private service getService(PackageDeclaration pack) {

      service tag = pack.getAnnotation(service.class);

      if (tag != null) {
         return tag;
      }

      String pn = pack.getQualifiedName();

      // Climbs by dropping the last name segment, as a.b.c, then a.b, then a; a top-level package
      // with no service tag throws.
      int psep = pn.lastIndexOf('.');
      if (psep != -1) {
         return getService(env.getPackage(pn.substring(0, psep)));
      } else {
         throw new RuntimeException(
            "can not find the service tag for package : " + pn);
      }
   }

   public String getTargetService() {
      if (!initialized) {
         return null;
      }
      // Before init() the field may be unset, so null is returned instead.
      return targetService.name();
   }

   private service getService(String packageName) {

      if (packageService.containsKey(packageName)) {
         return packageService.get(packageName);
      }

      service tt = getService(env.getPackage(packageName));
      packageService.put(packageName, tt);
      return tt;
   }

   public boolean isObjectFromTargetService(EvdatixType.Object obj) {
      return isPackageFromTargetService(obj.getPackage());
   }

   public boolean isPackageFromTargetService(String packageName) {
      service objService = null;
      try {
         // Any lookup failure leaves objService null, which counts as the target before init() and
         // as not the target after it.
         objService = getService(packageName);
      } catch (Exception e) {
         // we do nothing here
      }

      // Before initialization, only packages without any service tag count as the target. After
      // it, a package with no service tag is not from the target service.
      if (!initialized) {
         if (objService == null) {
            return true;
         } else {
            return false;
         }
      } else {
         return objService != null && getTargetService().equals(objService.name());
      }
   }
}
