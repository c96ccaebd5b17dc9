/*
 * Lists and looks up Windows user and group accounts, either local to the machine or from its
 * Active Directory domain, by building PowerShell scripts and parsing their text output into JSON
 * model objects. Detailed domain queries run a DirectorySearcher with an LDAP filter and print one
 * JSON object per record, with a blank line after each. Local queries pipe Get-LocalUser or
 * Get-LocalGroup into ConvertTo-Json, and the names-only domain listings print one account name
 * per line. Each output shape has its own reader function, which is passed with the script to
 * PowershellUtil.runPowershellScript. Every domain query first checks getDomainName and yields an
 * empty list when it is null.
 */
package com.dortedex.aam.admin.service.usermanagement;

import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

import com.dortedex.aam.admin.api.json.GroupJson;
import com.dortedex.aam.admin.api.json.GroupShortJson;
import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.api.json.UserShortJson;
import com.dortedex.aam.admin.error.UserManagementExceptionCodes;
import com.dortedex.aam.admin.util.PowershellUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.platform.win32.Netapi32Util;
import com.sun.jna.platform.win32.Win32Exception;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.security.json.RoleJson;
import cz.nn.common.spring.web.security.model.sub.SecRoles;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Holds no mutable fields; each call builds its own script and its own reader state.
 */
@Slf4j
@Component
public class UserManagementServiceImpl implements UserManagementService {

  /**
   * Shared prefix for the detailed domain queries: it binds $searcher to a DirectorySearcher
   * rooted at the current domain's directory entry. Callers then append the filter and the paging
   * loop; the trailing "; " makes appended text start a new statement.
   */
  private static final String LDAP_QUERY_SEARCHER = "$domain = [System.DirectoryServices.ActiveDirectory.Domain]::GetCurrentDomain(); $root = $domain.GetDirectoryEntry(); $searcher = New-Object System.DirectoryServices.DirectorySearcher($root); ";

  @Override
  public List<UserShortJson> getUsers(boolean domain) {
    // With domain true only account names come back, each flagged as domain; otherwise local
    // records are parsed straight into UserShortJson with no name filter, so every local account
    // is listed.
    if (domain) {
      return getDomainUserNames().stream().map(username -> new UserShortJson(username, true)).toList();
    }

    return getLocalUsers(null, UserShortJson.class);
  }

  @Override
  public List<GroupShortJson> getGroups(boolean domain) {
    // Same split as getUsers(boolean), but for groups.
    if (domain) {
      return getDomainGroupNames().stream().map(group -> new GroupShortJson(group, true)).toList();
    }

    return getLocalGroups(null, GroupShortJson.class);
  }

  @Override
  public List<UserJson> getUsers(Set<UserShortJson> jsonSet) {
    var result = new ArrayList<UserJson>();

    // A null set means everything: both name sets stay null and both sources are queried without a
    // filter. A non-null set is split by its domain flag, e.g. {alice local, bob domain} gives
    // localNames {alice} and domainNames {bob}.
    var domainNames = jsonSet != null ? jsonSet.stream().filter(UserShortJson::isDomain).map(UserShortJson::getUsername).collect(Collectors.toSet()) : null;
    var localNames = jsonSet != null ? jsonSet.stream().filter(item -> !item.isDomain()).map(UserShortJson::getUsername).collect(Collectors.toSet()) : null;

    // An empty but non-null set skips that source entirely, because passing it down would drop the
    // name filter and return all accounts. Local results come before domain results in the
    // returned list.
    if (localNames == null || !localNames.isEmpty()) {
      result.addAll(getLocalUsers(localNames, UserJson.class));
    }

    if (domainNames == null || !domainNames.isEmpty()) {
      result.addAll(getDomainUsers(domainNames));
    }

    return result;
  }

  private List<UserJson> getDomainUsers(Set<String> names) {
    // A null domain name means the domain controller lookup failed, and this source then
    // contributes nothing.
    if (getDomainName() == null) {
      return List.of();
    }

    // The filter keeps persons of class user and drops accounts whose userAccountControl has the
    // disabled bit (value 2) set, using the bitwise-AND matching rule. It also keeps only objects
    // whose isCriticalSystemObject is FALSE or absent. The optional name clause goes before the
    // final parenthesis, so it is ANDed with the rest. Each record is printed as JSON followed by
    // a blank line, which is how getLdapReaderFunction tells records apart.
    try {
      // send multiple commands directly to powershell console
      final var script = LDAP_QUERY_SEARCHER
        + String.format(
          "$searcher.Filter = %s; ",
          toPowershellLiteral("(&(objectCategory=person)(objectClass=user)(!(userAccountControl:1.2.840.113556.1.4.803:=2))(|(isCriticalSystemObject=FALSE)(!(isCriticalSystemObject=*)))"
            + prepareLdapNameFilter(names) + ")"))
        + "$searcher.pageSize = 1000;"
        + "do {"
        + "$searchResults = $searcher.FindAll();"
        + "foreach ($result in $searchResults) {"
        + "$sid = New-Object System.Security.Principal.SecurityIdentifier($result.Properties[\\\"objectSid\\\"][0], 0);"
        + "$output = @{"
        + "         username = $result.Properties[\\\"samaccountname\\\"][0];"
        + "         comment = $result.Properties[\\\"description\\\"][0];"
        + "         fullName = $result.Properties[\\\"displayname\\\"][0];"
        + "         sid = $sid.Value;"
        + "         domain = 'true';"
        + "     };"
        + "$output | ConvertTo-Json -Depth 10;"
        + "Write \\\"`n\\\""
        + "};"
        + "} while ($searchResults.Properties.Count -eq $pageSize)";
      return PowershellUtil.runPowershellScript(getLdapReaderFunction(UserJson.class), script);
    } catch (IOException ex) {
      log.error("Failed to get data from OS", ex);
      // Surfaces as AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS with status 422; the IOException itself
      // appears only in the log.
      throw new AxisErrorException(prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS, HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[] {}));
    }
  }

  private <T extends UserShortJson> List<T> getLocalUsers(Set<String> names, Class<T> clazz) {
    // With no names, the filter is empty and Get-LocalUser lists every local account; {"alice"}
    // instead yields Get-LocalUser -Name 'alice'. Each SID is resolved by translating an NTAccount
    // built from the name, and domain is emitted as the string 'false'. ConvertTo-Json prints
    // brace-delimited objects, the shape getLocalReaderFunction expects.
    var script = String.format("Get-LocalUser %s | ForEach-Object {", prepareLocalNameFilter(names))
      + "    [PSCustomObject]@{"
      + "        username        = $_.Name;"
      + "        fullName    = $_.FullName;"
      + "        comment = $_.Description;"
      + "        domain = 'false';"
      + "        sid         = (New-Object System.Security.Principal.NTAccount($_.Name)).Translate([System.Security.Principal.SecurityIdentifier]).Value;"
      + "    };"
      + "} | ConvertTo-Json -Depth 2";

    try {
      // One reader serves both UserShortJson and UserJson, because clazz picks the target type.
      return PowershellUtil.runPowershellScript(getLocalReaderFunction(clazz), script);
    } catch (IOException ex) {
      log.error("Failed to get data from OS", ex);
      throw new AxisErrorException(prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS, HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[] {}));
    }
  }

  @Override
  public List<GroupJson> getGroups(Set<GroupShortJson> jsonSet) {
    var result = new ArrayList<GroupJson>();

    // Same rules as getUsers(Set): a null set fetches everything, and an empty name set skips its
    // source.
    var localNames = jsonSet != null ? jsonSet.stream().filter(item -> !item.isDomain()).map(GroupShortJson::getName).collect(Collectors.toSet()) : null;
    var domainNames = jsonSet != null ? jsonSet.stream().filter(GroupShortJson::isDomain).map(GroupShortJson::getName).collect(Collectors.toSet()) : null;

    if (localNames == null || !localNames.isEmpty()) {
      result.addAll(getLocalGroups(localNames, GroupJson.class));
    }

    if (domainNames == null || !domainNames.isEmpty()) {
      result.addAll(getDomainGroups(domainNames));
    }

    return result;
  }

  @Override
  public String getDomainName() {
    try {
      // Any Win32Exception from the domain controller lookup becomes null, which every domain
      // query treats as no domain. Each domain query repeats this lookup on every call.
      Netapi32Util.DomainController domain = Netapi32Util.getDC();
      return domain.domainName;
    } catch (Win32Exception ex) {
      return null;
    }
  }

  @Override
  public String getHostName() {
    try {
      // A resolution failure is not logged, unlike the script failures; it maps to the same error
      // code and status 422.
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      throw new AxisErrorException(prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS, HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[] {}));
    }
  }

  private List<GroupJson> getDomainGroups(Set<String> names) {
    if (getDomainName() == null) {
      return List.of();
    }

    // The filter keeps groups whose groupType has bit 2 set (global scope in Active Directory),
    // using the same bitwise-AND rule and the same isCriticalSystemObject clause. Records carry
    // name instead of username and have no full name.
    try {
      // send multiple commands directly to powershell console
      final var script = LDAP_QUERY_SEARCHER
        + String.format(
          "$searcher.Filter = %s; ",
          toPowershellLiteral("(&(objectClass=group)(groupType:1.2.840.113556.1.4.803:=2)(|(isCriticalSystemObject=FALSE)(!(isCriticalSystemObject=*)))"
            + prepareLdapNameFilter(names) + ")"))
        + "$searcher.pageSize = 1000;"
        + "do {"
        + "$searchResults = $searcher.FindAll();"
        + "foreach ($result in $searchResults) {"
        + "$sid = New-Object System.Security.Principal.SecurityIdentifier($result.Properties[\\\"objectSid\\\"][0], 0);"
        + "$output = @{"
        + "         name = $result.Properties[\\\"samaccountname\\\"][0];"
        + "         comment = $result.Properties[\\\"description\\\"][0];"
        + "         sid = $sid.Value;"
        + "         domain = 'true';"
        + "     };"
        + "$output | ConvertTo-Json -Depth 10;"
        + "Write \\\"`n\\\""
        + "};"
        + "} while ($searchResults.Properties.Count -eq $pageSize)";
      return PowershellUtil.runPowershellScript(getLdapReaderFunction(GroupJson.class), script);
    } catch (IOException ex) {
      log.error("Failed to get data from OS", ex);
      throw new AxisErrorException(prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS, HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[] {}));
    }
  }

  private <T extends GroupShortJson> List<T> getLocalGroups(Set<String> names, Class<T> clazz) {
    // Same shape as getLocalUsers: an empty filter lists all local groups, and the SID comes from
    // translating an NTAccount built from the group name.
    var script = String.format("Get-LocalGroup %s | ForEach-Object {", prepareLocalNameFilter(names))
      + "    [PSCustomObject]@{"
      + "        name        = $_.Name;"
      + "        comment = $_.Description;"
      + "        domain = 'false';"
      + "        sid         = (New-Object System.Security.Principal.NTAccount($_.Name)).Translate([System.Security.Principal.SecurityIdentifier]).Value;"
      + "    };"
      + "} | ConvertTo-Json -Depth 2";

    try {
      return PowershellUtil.runPowershellScript(getLocalReaderFunction(clazz), script);
    } catch (IOException ex) {
      log.error("Failed to get data from OS", ex);
      throw new AxisErrorException(prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS, HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[] {}));
    }
  }

  @Override
  public GroupJson getGroup(String name, Boolean domain) {
    List<GroupJson> groups;

    // Boolean.TRUE.equals treats a null flag like false, so a missing flag means a local lookup.
    // Set.of rejects null, so name must be non-null.
    if (Boolean.TRUE.equals(domain)) {
      groups = getDomainGroups(Set.of(name));
    } else {
      groups = getLocalGroups(Set.of(name), GroupJson.class);
    }

    // Only the first match is returned, and null when nothing matched.
    return !groups.isEmpty() ? groups.get(0) : null;
  }

  @Override
  public UserJson getUser(String username, Boolean domain) {
    List<UserJson> users;

    // Same rules as getGroup: a null flag means local, and username must be non-null for Set.of.
    if (Boolean.TRUE.equals(domain)) {
      users = getDomainUsers(Set.of(username));
    } else {
      users = getLocalUsers(Set.of(username), UserJson.class);
    }

    return !users.isEmpty() ? users.get(0) : null;
  }

  private String prepareLocalNameFilter(Set<String> names) {
    if (names == null || names.isEmpty()) {
      return "";
    }

    // Each name becomes a quoted literal, and the literals are comma-separated, e.g. {"a", "b"}
    // gives -Name 'a', 'b' in the set's iteration order.
    return "-Name " + String.join(", ", names.stream().map(UserManagementServiceImpl::toPowershellLiteral).toList());
  }

  // builds a single-quoted PowerShell string literal, also keeping double quotes intact on the command line
  private static String toPowershellLiteral(String value) {
    // Straight and curly single quotes are doubled, because inside a single-quoted PowerShell
    // string a doubled quote stands for one: O'Neil becomes O''Neil.
    var escaped = value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
    // Each double quote gets a backslash, and any backslashes directly before it are doubled, so
    // the quote survives command-line argument parsing: a"b becomes a\"b, and a\"b becomes a\\\"b.
    // Backslashes not followed by a quote stay as they are.
    escaped = escaped.replaceAll("(\\\\*)\"", "$1$1\\\\\"");
    return "'" + escaped + "'";
  }

  private String prepareLdapNameFilter(Set<String> names) {
    if (names == null || names.isEmpty()) {
      return "";
    }

    // Builds an OR clause over samaccountname, e.g. {"jdoe", "ann"} gives
    // (|(samaccountname=jdoe)(samaccountname=ann)). Null or empty input returns "", meaning no
    // name restriction, and the full filter is later quoted by toPowershellLiteral.
    final var builder = new StringBuilder("(|");
    names.forEach(name -> builder.append(String.format("(samaccountname=%s)", escapeLdapValue(name))));
    builder.append(")");

    return builder.toString();
  }

  // escapes LDAP filter special characters (RFC 4515)
  private static String escapeLdapValue(String value) {
    // Backslash is replaced first so that backslashes added by later replacements are not escaped
    // again: a*b becomes a\2ab, whereas escaping backslash last would give a\5c2ab.
    return value.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
  }

  /**
   * Copies id, name and the default flag from SecRoles into a new RoleJson.
   */
  public static final Function<SecRoles, RoleJson> SEC_ROLE_TO_JSON = secRoles -> {
    RoleJson roleJson = new RoleJson();

    roleJson.setId(secRoles.getId());
    roleJson.setName(secRoles.getName());
    roleJson.setIsDefault(secRoles.getIsdefault());

    return roleJson;
  };

  private List<String> getDomainGroupNames() {
    if (getDomainName() == null) {
      return List.of();
    }

    // Unlike the detailed queries, this filter is a fixed string with no name clause. Each result
    // prints only its samaccountname on its own line, and PROCESS_NAME_FUNC parses that output.
    // This catch takes any Exception, not just IOException.
    try {
      // send multiple commands directly to powershell console
      final var script = "$domain = [System.DirectoryServices.ActiveDirectory.Domain]::GetCurrentDomain(); $root = $domain.GetDirectoryEntry(); $searcher = New-Object System.DirectoryServices.DirectorySearcher($root); $searcher.Filter = \\\"(&(objectClass=group)(groupType:1.2.840.113556.1.4.803:=2)(|(isCriticalSystemObject=FALSE)(!(isCriticalSystemObject=*))))\\\"; $searcher.pageSize = 1000;"
        + "do {"
        + "$searchResults = $searcher.FindAll();"
        + "foreach ($result in $searchResults) {"
        + "$result.Properties[\\\"samaccountname\\\"][0]"
        + "};"
        + "} while ($searchResults.Properties.Count -eq $pageSize)";
      return PowershellUtil.runPowershellScript(PROCESS_NAME_FUNC, script);
    } catch (Exception ex) {
      log.error("Failed to get data from OS", ex);
      throw new AxisErrorException(prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS, HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[] {}));
    }
  }

  private List<String> getDomainUserNames() {
    if (getDomainName() == null) {
      return List.of();
    }

    // Same shape as getDomainGroupNames, but with the enabled-person filter that getDomainUsers
    // uses.
    try {
      // send multiple commands directly to powershell console
      final var script = "$domain = [System.DirectoryServices.ActiveDirectory.Domain]::GetCurrentDomain(); $root = $domain.GetDirectoryEntry(); $searcher = New-Object System.DirectoryServices.DirectorySearcher($root); $searcher.Filter = \\\"(&(objectCategory=person)(objectClass=user)(!(userAccountControl:1.2.840.113556.1.4.803:=2))(|(isCriticalSystemObject=FALSE)(!(isCriticalSystemObject=*))))\\\"; $searcher.pageSize = 1000;"
        + "do {"
        + "$searchResults = $searcher.FindAll();"
        + "foreach ($result in $searchResults) {"
        + "$result.Properties[\\\"samaccountname\\\"][0]"
        + "};"
        + "} while ($searchResults.Properties.Count -eq $pageSize)";
      return PowershellUtil.runPowershellScript(PROCESS_NAME_FUNC, script);
    } catch (Exception ex) {
      log.error("Failed to get data from OS", ex);
      throw new AxisErrorException(prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS, HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[] {}));
    }
  }

  private static <T> Function<BufferedReader, List<T>> getLdapReaderFunction(Class<T> clazz) {
    return r -> {
      var result = new ArrayList<T>();

      try {
        ObjectMapper objectMapper = new ObjectMapper();
        var stringResult = new StringBuilder();
        var found = new AtomicBoolean(false);

        // The first output line is read and discarded before the loop, so it never reaches the
        // buffer.
        var line = r.readLine();

        // Non-blank lines are concatenated into the buffer, and a blank line after at least one of
        // them completes a record that Jackson maps onto clazz. Repeated blank lines do nothing
        // while found is false. A record counts only once a blank line follows it, which the
        // script's newline after each object supplies.
        while ((line = r.readLine()) != null) {
          if (line.isBlank()) {
            if (found.get()) {
              result.add(objectMapper.readValue(stringResult.toString(), clazz));

              found.set(false);
              stringResult = new StringBuilder();
            }

            continue;
          }

          stringResult.append(line);
          found.set(true);
        }

        return result;
      } catch (IOException ex) {
        log.error("Failed to get data from OS", ex);
        // Read or parse errors here use the same error code as the callers, but with status 404.
        throw new AxisErrorException(prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS, HttpStatus.NOT_FOUND.value(), new Object[] {}));
      }
    };
  }

  /**
   * Parses ConvertTo-Json output from the local queries, which is either a single object or a
   * bracketed array of objects.
   */
  private static <T> Function<BufferedReader, List<T>> getLocalReaderFunction(Class<T> clazz) {
    return r -> {
      var result = new ArrayList<T>();

      try {
        var found = new AtomicBoolean(false);
        var builder = new StringBuilder();

        String line;
        while ((line = r.readLine()) != null) {
          // A line that is just "{" starts capture and is itself appended by the else branch;
          // earlier lines such as the array's "[" are ignored while found is false.
          if (line.trim().equals("{")) found.set(true);
          // A line starting with "}" closes the record. Only "}" is appended, which drops the
          // trailing comma of "},", e.g. lines {, "name": "x",, "sid": "y", }, yield {"name":
          // "x","sid": "y"}.
          if (line.trim().startsWith("}")) {
            builder.append("}");
            result.add(new ObjectMapper().readValue(builder.toString(), clazz));

            found.set(false);
            builder = new StringBuilder();
          } else {
            if (found.get()) builder.append(line);
          }
        }

        return result;
      } catch (IOException ex) {
        log.error("Failed get data from OS", ex);
        throw new AxisErrorException(prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS, HttpStatus.NOT_FOUND.value(), new Object[] {}));
      }
    };
  }

  /**
   * Parses the names-only domain scripts: it skips the first output line, then returns each
   * non-blank line, trimmed, as one name.
   */
  private final Function<BufferedReader, List<String>> PROCESS_NAME_FUNC = r -> {
    var result = new ArrayList<String>();

    try {
      String line;
      line = r.readLine();

      while ((line = r.readLine()) != null) {
        if (!line.isBlank()) {
          result.add(line.trim());
        }
      }

      return result;

    } catch (IOException ex) {
      log.error("Failed to get data from OS", ex);
      // Read failures map to AXIS_AAM_GROUP_NOT_FOUND with status 404, for whichever listing used
      // this parser.
      throw new AxisErrorException(prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_GROUP_NOT_FOUND, HttpStatus.NOT_FOUND.value(), new Object[] {}));
    }
  };
}
