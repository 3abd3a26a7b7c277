package com.sun.portal.netfile;

import com.iplanet.am.util.Debug;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * This class provides the methods needed in NetFile service to determine if a
 * host is denied to be added to the NetFile service.
 */
public class NetFileHostDenialProcessor {

    // the debug object for the debug messages
    private Debug debug;

    // eol character
    private char c_eol = '\n';

    // empty String
    private String s_empty_string = "";

    // constructor
    public NetFileHostDenialProcessor() {
        if(debug == null) {
            debug = Debug.getInstance("srapNetFile");
        }
    }

    /*
     * constructs the name of the host added by the user. The host name added by
     * the user is in a token value pair separated by "=". For every value
     * there is a token. The machine name is a token and the user should add the
     * machine name immediately after the token - after the "=" to specify the
     * machine name.
     */
    public String getHostName(String s_host_data) {
        // get the index of the machine name
        int i_index_of_name = s_host_data.indexOf("machine_name=");
        // the machine name is not specified
        if(i_index_of_name < 0) {
            return s_host_data.trim();
        }
        // get the cursor to the beginning of the machine name
        i_index_of_name += ("machine_name=").length();
        // get the index of eol
        int i_index_of_eol = s_host_data.indexOf(c_eol, i_index_of_name);
        // the machine name may end the data without an eol
        if(i_index_of_eol < 0) {
            i_index_of_eol = s_host_data.length();
        }

        // construct name of the machine
        return s_host_data.substring(i_index_of_name, i_index_of_eol).trim();
    }

    /*
     * this method takes the host name added by the user and the list of the
     * denied hosts and determine whether the host should be allowed to added
     * to the NetFile service. In short this method will
     * compare if host name added by the user is present in the denied host name
     * list or not. If it is present in list then the user is added by the host
     * it's not allowed, else the host can be added to NetFile service. This
     * method does not use any caching, if you need to make multiple calls use
     * the other denial check host name information passing an array of
     * preprocessed InetAddress corresponding to denied host names.
     */
    public boolean isHostDenied(String s_user_added_host_share,
                                InetAddress[] ia_denied_hosts) throws Exception {
        boolean b_is_denied = false;
        if(ia_denied_hosts == null) {
            throw new NullPointerException("null denied host list");
        }
        if(s_user_added_host_share == null) {
            throw new NullPointerException("null host information");
        }
        // An empty denied list allows the host without resolving the user's host name, so no DNS
        // lookup is made.
        if(ia_denied_hosts.length < 1) {
            debug.message("Came here");
            debug.message("Host denied=" + b_is_denied);
            return b_is_denied;
        }

        // construct th machine name
        String s_machine_name = getHostName(s_user_added_host_share);
       // get the inet address of the host added by the user
        InetAddress[] ia_host_added_by_user =
            InetAddress.getAllByName(s_machine_name);
        // now take the array of array InetAddress and do the comparision
        b_is_denied = isHostDenied(ia_host_added_by_user, ia_denied_hosts);
        debug.message("Host denied=" + b_is_denied);

        return b_is_denied;
    }

    /*
     * this method takes a list containing denied host addresses in String and
     * returns an array of InetAddress.
     */
    public InetAddress[] getDeniedHostsAddresses(List l_denied_hosts) {
        ArrayList al_denied_hosts = new ArrayList();
        if(l_denied_hosts.isEmpty()) {
            return null;
        }

        // Each entry is resolved on its own, so one unresolvable name or non-String element is
        // logged and skipped while the others are still collected.
        Iterator it_denied_hosts = l_denied_hosts.iterator();
        while(it_denied_hosts.hasNext()) {
            try {
                String s_host_name = (String) it_denied_hosts.next();
                if(s_host_name.trim().equals(s_empty_string)) {
                    continue;
                }
                // get the inet address of the denied host
                InetAddress[] ia_address_of_host =
                    InetAddress.getAllByName(s_host_name);
                // A name can resolve to several addresses; all of them are kept so a host reached
                // by any of them is caught.
                for(int i=0; i<ia_address_of_host.length; ++i) {
                    al_denied_hosts.add(ia_address_of_host[i]);
                }
            }
            catch (Exception e) {
                debug.error("Error getting inet address of the host", e);
            }
        }

        InetAddress[] ia_denied_addresses =
            new InetAddress[al_denied_hosts.size()];
        int i = 0;
        it_denied_hosts = al_denied_hosts.iterator();
        while(it_denied_hosts.hasNext()) {
            ia_denied_addresses[i] = (InetAddress) it_denied_hosts.next();
            ++i;
        }

        return ia_denied_addresses;
    }

    /*
     * this method takes the addresses of the host added by the user and the
     * addresses of the denied hosts and determine whether the host should be
     * allowed to added to the NetFile service. In short this method will
     * compare if an address of the host added by the user is present in the
     * denied host list or not. If it is present in list then the host is
     * not allowed, else the host can be added to NetFile service.
     */
    public boolean isHostDenied(InetAddress[] ia_host_added_by_user,
                                InetAddress[] ia_denied_hosts) {
        // The host is denied if any of its addresses equals any denied address; InetAddress
        // equality compares IP addresses, not host names.
        for(int i_index_into_user_inet_add=0;
            i_index_into_user_inet_add<ia_host_added_by_user.length;
            ++i_index_into_user_inet_add) {
            for(int i=0; i<ia_denied_hosts.length; ++i) {
                if(ia_host_added_by_user[i_index_into_user_inet_add].
                   equals(ia_denied_hosts[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /*
     * determine if the host by the host's IP address or host's name is
     * allowed. If the IP address or host name of the host is denied
     * because of the denied host list then the host is denied access.
     * if the host name is not denied because of the denied host list,
     * and it's present in the allow host list, then the host is entitled
     * to share files. For example if the host in question is
     * host.domain.example and the denied list includes the host's IP
     * address, then the host is denied even if the allowed list includes
     * "*.domain.example".
     *
     * @param accessList Permited host list.
     * @param deniedList Denied host list.
     * @param szGivenHostName The host name passed in by the caller.
     * @param hostIAddresses the InetAddress[] associated with the host name
     *        passed into the method. further note if a host is added using an
     *        IP address the InetAddress will wield a host name, which may
     *        not be fully qualified. if you need to make checks against
     *        FQDN, make sure that you pass in a FQ host name.
     * @param useGivenHostName If set to true, the method will use the
     *        host name passed in when making checks to decide the status
     *        of the host else it will use the host name the InetAddress
     *        returns.
     */
    public boolean isHostAllowed(List accessList, List deniedList, String
          szGivenHostName, InetAddress hostIAddresses[], boolean
          useGivenHostName){
       // Order matters: the denied list is checked first, so a denied match wins over any allowed
       // entry.
       boolean allowed = false;
       try {

          boolean matchFound = false;
          List list = deniedList;

          Iterator iter = null;
          String denyString = null;
          String hostName = null;
          String hostAddr = null;

          // Loop through host in both the allowed and denied host list
          if (list != null) {
             iter = list.iterator();
             while(iter.hasNext()) {
                denyString = iter.next().toString().trim().toLowerCase();
                // A "*" entry denies every host, whatever the allowed list holds.
                if (denyString.equals("*")) {
                   allowed = false;
                   matchFound = true;
                   break;
                }

                for (int i = 0;i < hostIAddresses.length; i++) {
                   if (useGivenHostName) {
                      hostName =
                          szGivenHostName.trim().toLowerCase();
                   } else {
                      hostName =
                          hostIAddresses[i].getHostName().
                          trim();
                      hostName = hostName.toLowerCase();
                   }
                   hostAddr =  hostIAddresses[i].getHostAddress();
                   
                   // Name and pattern are both lower-cased, so the host name match ignores case;
                   // the address is tested as a second chance.
                   if (wildcardMatch(hostName, denyString)) {
                      allowed = false;
                      matchFound = true;
                      // This break leaves only the address loop; later entries can only set the
                      // same result, so the outcome holds.
                      break;
                   } else if (wildcardMatch(hostAddr, denyString)) {
                      allowed = false;
                      matchFound = true;
                      break;
                   }
                }
             }
          }

          // The allowed list is consulted only when no denied entry matched.
          if (matchFound == false) {
             list = accessList;
             if (list != null) {
                iter = list.iterator();
                while(iter.hasNext()) {
                   String allowString = iter.next().toString().trim().toLowerCase();
                   if (allowString.equals("*")) {
                      allowed = true;
                      matchFound = true;
                      break;
                   }

                   for (int i = 0; i < hostIAddresses.length; i++) {
                      if (useGivenHostName) {
                         hostName =
                             szGivenHostName.trim().toLowerCase();
                      } else {
                         hostName =
                             hostIAddresses[i].getHostName().
                             trim();
                         hostName = hostName.toLowerCase();
                      }
                      hostAddr = hostIAddresses[i].getHostAddress();

                      if (wildcardMatch(hostName, allowString)) {
                         allowed = true;
                         matchFound = true;
                         break;
                      } else if (wildcardMatch(hostAddr, allowString)) {
                         allowed = true;
                         matchFound = true;
                         break;
                      }
                   }
                }
             }
          }

          // A host matched by neither list is not allowed.
          if (matchFound == false) {
             allowed = false;
          }
          if (allowed == false) {
              if (debug.messageEnabled()) {
                  debug.message("Host " + hostName +
                                " is not allowed");
              }
          }
       } catch (Exception ex) {
           if (debug.messageEnabled()) {
               debug.error("Error in detecting host is " +
                             "allowed", ex);
           }
          // Any failure, such as a null address array, leaves the host not allowed.
          allowed = false;
       }

       return allowed;
    }

    /*
     * Check the str1 is matched against the pattern str2.
     * The wildcard "*" is matched against any characters.
     * For example, *.abc.com will match x.abc.com.
     */
    private boolean wildcardMatch(String str1, String str2) {
       int lastIndex1 = 0;
       int index1 = 0;
       int lastIndex2 = 0;
       int index2 = 0;
       int step;
       int len1 = str1.length();
       int len2 = str2.length();

       if (str1 == null || str2 == null)
          return false;
       // A blank name or pattern never matches, so blank list entries have no effect.
       if (str1.trim().length() == 0 || str2.trim().length() == 0)
          return false;

       index2 = str2.indexOf('*', lastIndex2);
       if (index2 == -1) {
          lastIndex2 = 0;
          index1 = str1.indexOf(str2);
          if (index1 == -1) {
             return false;
          }
          if (lastIndex2 == index1 && len1 == len2) {
             return true;
          }
          return false;
       }
       // Check from front
       String patternStr = str2.substring(lastIndex2, index2);
       // Text before the first '*' must sit at the very start of str1.
       if (index2 > lastIndex2) {
          index1 = str1.indexOf(patternStr, lastIndex1);
          if (index1 == -1) {
             return false;
          }
          if (index1 != lastIndex2) {
             return false;
          }
       }
       step = index2 - lastIndex2;
       // lastIndex1 moves past the front text; for "*.abc.com" the step is 0.
       lastIndex1 = lastIndex1 + step;
       // A trailing '*' matches whatever is left of str1.
       if (index2 >= (len2 - 1)) {
          return true;
       }
       lastIndex2 = index2 + 1;

       while ((index2 = str2.indexOf('*', lastIndex2)) != -1) {
          patternStr = str2.substring(lastIndex2, index2);
          if (index2 > lastIndex2) {
             // Middle segments must appear in pattern order, each found at or after the end of the
             // previous one.
             index1 = str1.indexOf(patternStr, lastIndex1);
             if (index1 == -1) {
                return false;
             }
             lastIndex1 = index1;
          }
          step = index2 - lastIndex2;
          // step is the segment length, so lastIndex1 now points just after the matched segment.
          lastIndex1 = lastIndex1 + step;
          if (index2 >= (len2 - 1)) {
             return true;
          }
          lastIndex2 = index2 + 1;
       }
       // Check for last part
       patternStr = str2.substring(lastIndex2, len2);
       // The text after the last '*' must end str1; for "*.abc.com" against "x.abc.com"
       // it is ".abc.com" at index 1.
       index1 = str1.lastIndexOf(patternStr, (len1 - 1));
       if (index1 == -1 || index1 + patternStr.length() != len1) {
          return false;
       }
       // The tail must not start before the end of the earlier matched text, or segments would
       // overlap.
       if (lastIndex1 > index1)
          return false;

       return true;
    }

    /*
     * this method will make a FQ host name combining the base host name and
     * the domain name which will be the DNS sub domain and the domain portion
     * of the FQ host name. It works this way: a fully qualified host name
     * should have atleast two dots(.) in its name, this method checks if the
     * passed in host name satisfies this condition and then returns it, else
     * it constructs the FQ host name by appending the supplied subdomain and
     * domain.
     *
     * Caveats: there is no check to see if the subdomain and domain is fully
     * qualified or not.
     * 
     * @param hostName the host name, possibly not fully qualified
     * @param defaultSubDomainAndDomain subdomain name and domain to append
     *        when the host name is not fully qualified.
     */
    String getFQHostName(String hostName, String defaultSubDomainAndDomain) {
        // A name with fewer than two dots gets the default appended: "fs" with "eng.example.com"
        // gives "fs.eng.example.com", and "fs.eng" gives "fs.eng.eng.example.com".
        int index = hostName.indexOf('.');
        if(index == -1) {// we need to construct the host name
            return getNewHostName(hostName, defaultSubDomainAndDomain);
        }
        if(index == hostName.lastIndexOf('.')) {
            return getNewHostName(hostName, defaultSubDomainAndDomain);
        }

        return hostName;
    }

    /*
     * A helper method which is used to make FQ host names
     */
    String getNewHostName(String hostName, String defaultSubDomainAndDomain) {
        String newHost = null;

        // A blank default leaves the trimmed host name unchanged.
        if(defaultSubDomainAndDomain == null ||
           defaultSubDomainAndDomain.trim().length() == 0) {
            return hostName.trim();
        }
        // find out if the subdomain and domain passed in has a '.',
        // if it has then combine accordingly else combine by adding
        //'.'
        if(defaultSubDomainAndDomain.charAt(0) == '.') {
            newHost = hostName + defaultSubDomainAndDomain;
        } else {
            newHost = hostName + '.' + defaultSubDomainAndDomain;
        }

        return newHost.trim();
    }
}
