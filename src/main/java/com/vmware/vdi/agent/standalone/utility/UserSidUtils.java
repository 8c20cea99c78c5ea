package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/*
 * Maps console users to the DNs the broker knows them by. The broker names a user by
 * the DN of the user's SID, cn=<SID>,cn=ForeignSecurityPrincipals,dc=vdi,dc=vmware,dc=int.
 * The SID of a user comes from a start session request of that user or from SSSD.
 */
public class UserSidUtils {
   private static Logger log = Logger.getLogger(UserSidUtils.class);
   private static final UserSidUtils instance = new UserSidUtils();

   private static final String FSP_DN_SUFFIX = ",cn=ForeignSecurityPrincipals,dc=vdi,dc=vmware,dc=int";
   private static final Pattern SID_PATTERN = Pattern.compile("S-1-[0-9]+(-[0-9]+)*");
   private static final String[] SSS_IDMAP_LIBS = {
      "/usr/lib64/libsss_nss_idmap.so.0",
      "/usr/lib/x86_64-linux-gnu/libsss_nss_idmap.so.0",
      "/usr/lib/aarch64-linux-gnu/libsss_nss_idmap.so.0"
   };

   // user@domain (lower case) to SID, and SID to the user's DN as the broker sent it
   private final Map<String, String> sidByUser = new ConcurrentHashMap<String, String>();
   private final Map<String, String> dnBySid = new ConcurrentHashMap<String, String>();
   private String fqdnDomain = null;
   private boolean sssIdmapInited = false;

   public static UserSidUtils getInstance() {
      return instance;
   }

   public synchronized void initialize(String name, String fqdnDomain, String domainController) {
      log.info("Initialize user SID lookup for " + name + " in domain " + fqdnDomain
            + ", domain controller " + domainController);
      this.fqdnDomain = fqdnDomain;
      for (String lib : SSS_IDMAP_LIBS) {
         if (new File(lib).exists()) {
            sssIdmapInited = LinuxUtilities.init_sss_idmap(lib);
            break;
         }
      }
      if (!sssIdmapInited) {
         log.info("No SSSD id mapping, user SIDs come from start session requests only");
      }
   }

   public synchronized void uninitialize() {
      if (sssIdmapInited) {
         LinuxUtilities.uninit_sss_idmap();
         sssIdmapInited = false;
      }
      sidByUser.clear();
      dnBySid.clear();
   }

   /* The SID in a user DN, or null if it holds none. */
   public String getSidByUserDn(String userDn) {
      if (userDn == null) {
         return null;
      }
      Matcher m = SID_PATTERN.matcher(userDn);
      if (!m.find()) {
         log.warn("No SID in user DN " + userDn);
         return null;
      }
      dnBySid.put(m.group(), userDn);
      return m.group();
   }

   public void addUserEntry(String sid, String userName, String domain) {
      if (sid == null || userName == null) {
         return;
      }
      sidByUser.put(userKey(userName, domain), sid);
   }

   /* The user's DN for a SID, or "" if the SID is unknown. */
   public String getUserDnBySid(String sid) {
      if (StringUtils.isEmpty(sid)) {
         return "";
      }
      String dn = dnBySid.get(sid);
      return dn != null ? dn : "cn=" + sid + FSP_DN_SUFFIX;
   }

   /* The user's DN for a user name, or "" if the user's SID is unknown. */
   public String getUserDnByName(String userName, String domain) {
      if (StringUtils.isEmpty(userName)) {
         return "";
      }
      String sid = sidByUser.get(userKey(userName, domain));
      if (sid == null && sssIdmapInited) {
         String lookupDomain = StringUtils.defaultIfEmpty(domain, fqdnDomain);
         sid = LinuxUtilities.sss_nss_getsidbyname(StringUtils.isEmpty(lookupDomain) ? userName
               : userName + "@" + lookupDomain);
      }
      if (sid == null) {
         log.warn("No SID known for user " + userName + " in domain " + domain);
      }
      return getUserDnBySid(sid);
   }

   private static String userKey(String userName, String domain) {
      return (userName + "@" + StringUtils.defaultString(domain)).toLowerCase(Locale.ROOT);
   }
}
