/*
 * Drives the smbclient program to browse and change files on Windows machines: it reads a host's
 * domain and share list, lists and recursively searches the directories of a share, and copies,
 * creates, deletes and renames files. Each operation builds an argument array with
 * constructListSharesCommand or constructCommand and runs it through execute, which decodes
 * standard output in the machine encoding. Most operations then pass that text to isOutputOk,
 * which throws on the first ERR code found in any line, before parsing it. Building a command also
 * stores its password in s_password, so execute has to run right after the command it belongs to.
 * The directory counter used by search lives on the instance and is zeroed only in the
 * constructor, so the search limit counts every search made with one object.
 */
package com.sun.portal.netfile;

import com.iplanet.am.util.Debug;
import com.iplanet.sso.SSOToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * class uses the smbclient command to view windows files
 */
class WinFile {

    private final static String sccsID = "@(#)WinFile.java\t1.58 00/08/31 Example Vendor";
    /**
     * Newline used both to split smbclient output into lines and as the terminator read appends
     * after every line, so the parsers can rely on each line, the last one included, ending with
     * it.
     */
    private char c_eol = '\n';

    private String s_empty_string = "";
    /**
     * Directory holding smbclient and smb.conf, taken in the constructor from the first entry of
     * FileOption.grepPlatinfo.
     */
    private String smbpath = s_empty_string;
    /**
     * Shared by all instances and created by the first constructor call, so logging in every
     * method relies on at least one instance having been built.
     */
    private static Debug debug = null;
    
    private NetFileLogManager logMgr = null;
    
    /**
     * Absolute paths of the smbclient binary and of the smb.conf passed with -s; they are set only
     * when the binary exists, otherwise the constructor throws.
     */
    private String ABS_PATH_SMBCLIENT;
    private String ABS_PATH_SMB_CONF;

    /**
     * Name given to smbclient with -t, obtained by mapping the caller's encoding through
     * getSmbNameForEncoding; the unmapped name in s_machine_encoding_original is the Java charset
     * used by read and by every FileOption built here.
     */
    private String s_machine_encoding;
    private String s_machine_encoding_original;
    
    private SSOToken ssoToken = null;
    // the password of the command last constructed; execute hands it to
    // smbclient in PASSWD, out of the process argument list
    private String s_password = null;
        /**
         * Count of directories listed by search on this instance, compared with maxsrchdir to stop
         * the recursion.
         */
        private int i_number_of_directories_traversed;

    /**
     * Attribute letters accepted by verifyFileAttributes; a type token holding any other letter is
     * taken as part of the file name.
     */
    public static final String FILE_ATTRS = "ADHRS";

    /**
     * Needs the FileOption platform information to locate smbclient and throws NetFileException
     * with the smbclient_not_found key when that directory has no smbclient file. The encoding
     * passed in is kept twice: as given, for decoding output, and mapped, for the -t option.
     */
    WinFile(NetFileLogManager log_Mgr,
            String s_machine_encoding,
            SSOToken token)
            throws NetFileException
    {
        logMgr = log_Mgr;
        s_machine_encoding_original = s_machine_encoding;
        ssoToken = token;
            i_number_of_directories_traversed = 0;
        //read the smb path
        FileOption filopt = new FileOption(logMgr,
                                          s_machine_encoding,
                                          ssoToken);

        //Get the correct encoding for the smbclient program
        this.s_machine_encoding = getSmbNameForEncoding(s_machine_encoding);

        // Checked and set once per class, not once per instance.
        if ( debug == null ) {
            debug = Debug.getInstance("srapNetFile");
        }

        // Only the first element is used, as the directory expected to contain both smbclient and
        // smb.conf.
        String[] pathinfo = filopt.grepPlatinfo();
        smbpath = pathinfo[0];
        File f_smbclient = new File(smbpath + "/smbclient");
        debug.message("Smbclient path=" + smbpath);
        if (f_smbclient.exists()) {
            ABS_PATH_SMBCLIENT = smbpath + "/smbclient";
            ABS_PATH_SMB_CONF = smbpath + "/smb.conf";
            debug.message("machine encoding="
                          + s_machine_encoding_original
                          + ",encodin code="
                          + s_machine_encoding);
        } else {
            throw new NetFileException(NetFileException.KEY_IDENTIFIER_PREFIX
                                       +"smbclient_not_found");
        }
    };



    /**
     * Classifies a host from an anonymous share listing. It returns {"?WIN", ""} when no
     * Domain/OS/Server line is found, {"?NT", ""} when the caller gave an empty domain, and
     * {"?NT", domain} when the given domain equals the reported one ignoring case. A different
     * domain gives the invalid-domain key; every other failure, a null domain included, becomes
     * error21.
     */
    String[] getWinType(String machine, 
			String domain, 
			NetFileResource nfr_user_locale_i18n_bucket)
	throws NetFileException		  
    {
	try {
	    domain = domain.trim();
	    String[] sa_domain_os_server = getWinHostInfo(machine,nfr_user_locale_i18n_bucket);
	    if (sa_domain_os_server == null) {
		return new String[] {"?WIN", s_empty_string};
	    } 

	    if (domain.equals(s_empty_string)) {
		return new String[] {"?NT", s_empty_string};
	    }

	    if (! sa_domain_os_server[0].equalsIgnoreCase(domain)) {
		throw new NetFileException(NetFileException.KEY_IDENTIFIER_PREFIX
					   +"invalid-domain");
	    }
	    return new String[] {"?NT",sa_domain_os_server[0]}; 
	} catch (Exception e) {
	    debug.error("Error getting type of Windows Machine",e);
	    // The invalid-domain exception thrown above lands in this same catch block, so its message
	    // is compared in order to let it through unchanged instead of replacing it with error21.
	    if ((NetFileException.KEY_IDENTIFIER_PREFIX+"invalid-domain").equals(e.getMessage())) {
		throw (NetFileException) e;
	    }
	    throw new NetFileException(NetFileException.KEY_IDENTIFIER_PREFIX
				       +"error21");		                           
	}
    }


    // Lists the shares of a machine with smbclient -L. Hidden shares
    // (ending in '$') are only listed if they are among the stored shares
    // of the machine. The share names are returned separated by newlines.
    String getShares(
		     String usernam, 
		     String passwrd, 
		     String machnam, 
		     String domainname,
		     NetFileResource nfr_user_locale_i18n_bucket,
		     List hostdata
		     )
	throws Exception, NetFileException
    {
	// The -L output is read as a table. The first run of nine dashes marks the start of the share
	// name column and the next run of four dashes marks the start of the following column; their
	// distance is the column width, and each row after that dashes line is cut to that width.
	// NetFileException is rethrown, while any other failure comes back as an "ERROR:"-prefixed
	// string instead of an exception.
	try {
	    // Loaded first so hidden shares can be filtered; a malformed stored entry throws before
	    // smbclient runs.
	    String[] sa_shares = getStoredShares(hostdata,machnam,nfr_user_locale_i18n_bucket);
	    String[] sa_command = constructListSharesCommand(machnam,
							     usernam,
							     passwrd,
							     domainname);
            String s_output = execute(sa_command);
	    
	    isOutputOk(s_output);	

	    int i_index_of_first_dashes = s_output.indexOf("---------");
	    if (i_index_of_first_dashes < 0) {
		throw new NetFileException(NetFileException.KEY_IDENTIFIER_PREFIX
					   + "unrecognised_smboutput_format");
	    }

	    int i_index_of_second_dashes = s_output.indexOf("----",
							    i_index_of_first_dashes
							    + "---------".length());
		    
	    // The search starts exactly where the first run ends, so this fails when no second run
	    // exists or when it follows the first with no gap.
	    if (i_index_of_second_dashes <= i_index_of_first_dashes
		+
		"---------".length()
		) {
		throw new NetFileException(NetFileException.KEY_IDENTIFIER_PREFIX
						   + "unrecognised_smboutput_format");
	    };

	    // The dashes line has to end with a newline; rows are read from the character after it.
	    int i_index_of_eol = s_output.indexOf(c_eol,i_index_of_second_dashes);
	    if (i_index_of_second_dashes >= i_index_of_eol) {
		throw new NetFileException(NetFileException.KEY_IDENTIFIER_PREFIX
					   + "unrecognised_smboutput_format");
	    }
		   
	    int i_index_of_last_eol = i_index_of_eol;

	    Vector v_shares = new Vector();
	    // Column width: for example, first dashes at 10 and second at 26 give 16, so each trimmed
	    // row keeps its first 16 characters as the share name.
	    int i_position_of_end_of_share_name = i_index_of_second_dashes - i_index_of_first_dashes;

	    for( ; ; ) {
		// Each row must end with a newline. If none is left, indexOf returns -1, which is below
		// the previous position and raises the format error, so the table has to be followed by a
		// blank line.
		i_index_of_eol = s_output.indexOf(c_eol, i_index_of_last_eol + 1);
		if ( i_index_of_last_eol > i_index_of_eol ) {
			throw new NetFileException(NetFileException.KEY_IDENTIFIER_PREFIX
					   + "unrecognised_smboutput_format");
		}
		
		String s_curren_row = s_output.substring(i_index_of_last_eol + 1, i_index_of_eol);
		s_curren_row = s_curren_row.trim();
		// A blank row ends the table.
		if (s_curren_row.equals(s_empty_string)) {
		    break;
		}

		// A trimmed row shorter than the column width makes substring throw, and the generic catch
		// returns that as an ERROR string.
		String s_share_name = s_curren_row.substring(0, i_position_of_end_of_share_name);
		s_share_name = s_share_name.trim();
		if (s_share_name.equals(s_empty_string)) {
		    break;
		}
		// Shares ending in '$' are kept only when addShare finds them among the stored shares; all
		// other names are kept.
		if (s_share_name.endsWith("$")) {
		    if (addShare(sa_shares,s_share_name)) {
			v_shares.addElement(s_share_name);
		    }
		} else {
		    v_shares.addElement(s_share_name);
		}

		i_index_of_last_eol = i_index_of_eol;
	    }


	    String string = s_empty_string;
	    int i_shares = v_shares.size();
	    // Names are joined with a newline after each, so C and D give "C\nD\n"; an empty list
	    // returns a single space instead of an empty string.
	    if (i_shares != 0) {
		for (int i = 0; i < v_shares.size(); i++){
		    string = string + v_shares.elementAt(i) + c_eol;
                    
		};
		return string;
	    } else {
		string = " ";
                    return string;

	    }
	} catch (NetFileException e) {
	    debug.error("Exception getting shares" , e);
	    throw e;
	} catch (Exception e) {
	    debug.error("Problem get PC shares" , e);	
	    return  ("ERROR:" + e.getMessage());
	}
    };

    // Returns true if the share name is one of the given shares.
    private boolean addShare(String[] sa_shares,String s_share_name)
    {
	// Matching is exact and case-sensitive; an empty array always gives false.
	boolean b_add_share = false;
	for(int i=0; i < sa_shares.length; i++){
	    if (s_share_name.equals(sa_shares[i])){
		b_add_share = true;
		break;
	    }
	}
	return b_add_share;
    }

    // Extracts the share names stored for the given Windows machine
    // from the stored host data.
    private String[] getStoredShares(List l_host_data, String machine, NetFileResource nfr_user_locale_i18n_bucket)
	throws NetFileException
    {
	// Every entry must begin with machine_name= and have a newline after a non-empty name, or the
	// whole lookup throws. Only entries whose name equals machine exactly and whose machine_type
	// is WIN or NT yield shares, and a later matching entry replaces the result of an earlier one.
	// An entry for the machine with another type ends the scan at once and returns what was
	// collected before, which is an empty array unless an earlier entry matched.
	Iterator i_host_data  = l_host_data.iterator();
	String[] shares = new String[0];
	while (i_host_data.hasNext()) {
	    String s_machine_data = (String) i_host_data.next();
	    String s_machine_name = null;
	    if (!s_machine_data.startsWith("machine_name=")) {
		throw new NetFileException("illegal format of stored machine data");
	    }
	    
	    int i_index_of_eol = s_machine_data.indexOf(c_eol,"machine_name=".length());
	    if (i_index_of_eol <= "machine_name=".length()) {
		throw new NetFileException("unable to extract machine name");
	    }

	    s_machine_name = s_machine_data.substring("machine_name=".length(),
						      i_index_of_eol);

	    if(s_machine_name.equals(machine)) {
		// Without a machine_type line indexOf gives -1, and adding the length then points just
		// past the machine_name= prefix, so the name itself is read as the type.
		int i_data_start_position = s_machine_data.indexOf("\nmachine_type=");
		i_data_start_position += "\nmachine_type=".length();
		i_index_of_eol = s_machine_data.indexOf(c_eol,i_data_start_position);
		if (i_index_of_eol <= i_data_start_position) {
		    throw new NetFileException("unable to extract machine type");
		}
		String s_machine_type = s_machine_data.substring(i_data_start_position,
								 i_index_of_eol);
		if (!s_machine_type.equals("WIN") && !s_machine_type.equals("NT")) {
		    break;
		} 
		
		Vector v_shares = new Vector();
		
		for ( ; ; ) {
		    // Each share_name line found after the previous one adds its value. The loop stops at
		    // the first missing line or empty value, so "...\nshare_name=C$\nshare_name=D\n" gives
		    // {"C$","D"}.
		    int i_share_position  = s_machine_data.indexOf("\nshare_name=",i_data_start_position);

		    if ( 0 > i_share_position) {
			break;
		    }

		    if ( i_data_start_position >= i_share_position ) {
			break;
		    }

		    i_share_position += "\nshare_name=".length();
		    i_data_start_position = i_share_position;
		    i_index_of_eol = s_machine_data.indexOf(c_eol,i_share_position);
		    if ( i_share_position >= i_index_of_eol) {
			break;
		    }

		    v_shares.addElement(s_machine_data.substring(i_share_position,i_index_of_eol));
		}

		int i_shares = v_shares.size();
		shares = new String[i_shares];
		for(int i=0; i <  i_shares;i++) {
		    shares[i] =(String) v_shares.elementAt(i);
		}
	    } 
	}
	return shares;
    };
    // Lists a directory of a share. Each file is represented by four
    // consecutive strings in the returned array:
    // type (D or -), name, size and time of creation.
    // Hidden files and the . and .. entries are left out.
    String[] getPCDir(
                    String user_name,
                    String password,
                    String machine,
                    String share,
                    String directory,
                    String domain,
                    NetFileResource nfr_user_locale_i18n_bucket
                    )
    	throws NetFileException
    {
	// Runs smbclient's ls in the given directory and hands each output line to
	// extractFileInformation. Lines that fail to parse before the first good one are skipped as
	// header text; once a file has been parsed, a bad size throws. Any failure, an ERR code in the
	// output included, is reported as the error35 key.
	try {

            String[] sa_command =
                constructCommand(machine, share, user_name, password, directory,
                                 "ls", domain);
            String s_smb_output = execute(sa_command);
	    
	    isOutputOk(s_smb_output);
            debug.message("Recvd=\n"+s_smb_output);

            int start = 0;
            int end = -1;
            int max_index = s_smb_output.length();

            ArrayList al_file_listing = new ArrayList();
            boolean has_file_listing_started = false;
            for (int index = 0; index < max_index; index++) {
                start = end +1;
                end = s_smb_output.indexOf(c_eol,start);
                // Stops at the first empty line, where end equals start, or when no newline is
                // left and end is -1, so entries after a blank line are not read.
                if (end <= start) {
                    break;
                }
                String[] sa_file =
                        extractFileInformation(s_smb_output,start,end,
                                               has_file_listing_started);
                if (null != sa_file) {
                    al_file_listing.add(sa_file);
                    has_file_listing_started = true;
                }
            }

            int i_files_in_listing = al_file_listing.size();
            // Flattened to four strings per file in the order smbclient listed them, so two files
            // give eight entries.
            int i_num_of_strings =  i_files_in_listing * 4;
            String[] sa_file_listing = new String[i_num_of_strings];
            int i = 0;
            int j =0;
            while (i < i_num_of_strings) {
                String[] sa_file = (String[])al_file_listing.get(j);
                System.arraycopy(sa_file, 0, sa_file_listing, i, 4);
                i+=4;
                j++;
            }
            printFileListing(sa_file_listing);
            return sa_file_listing;

	} catch (Exception e) {
	    debug.error("Exception in getting the file listing", e);
	    throw new NetFileException(NetFileException.KEY_IDENTIFIER_PREFIX
				       + "error35");

	}
    }

    /**
     * Logs the flattened listing and starts a new line every four entries, so each file's fields
     * appear comma-separated on one line.
     */
    private void printFileListing(String[] files) {
        if(null == files) return;
        StringBuffer sb = new StringBuffer();
        for(int i =0;i<files.length;i++) {
            if(0 == i%4) {
                sb.append("\n");
            }
            sb.append(files[i]).append(",");
        }
        debug.message("File listing = " + sb.toString());
    }
    
    // Very ad-hoc method to extract the various parts of a line of
    // the output of smbclient. The line is read from right to left:
    // the five tokens of the time of creation, the size, the attributes
    // and finally the file name.
    // precondition start and end are legal values for the string
    String[] extractFileInformation(String string,
                                        int start,
                                        int end,
                                        boolean has_listing_started)
            throws NetFileException
    {
        // Every backward scan stops at start, so a short line never reads before it. For example,
        // "  a b   A   12  t1 t2 t3 t4 t5" gives time "t1 t2 t3 t4 t5", size "12", attributes "A"
        // and name "a b", returned as {"-", "a b", "12", "t1 t2 t3 t4 t5"}.
        int i_charcter_pointer;
        //skip the trailing spaces before the eol character
        for(i_charcter_pointer=end-1; i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) == ' ';
                i_charcter_pointer--);
        int i_index_of_last_space = i_charcter_pointer;

        //skip the first token of the time of creation
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) != ' ';
                i_charcter_pointer--);
        //skip the spaces before it
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) == ' ';
                i_charcter_pointer--);

        i_index_of_last_space  = i_charcter_pointer+1;

        //skip the second token of the time of creation
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) != ' ';
                i_charcter_pointer--);
        //skip the spaces before it
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) == ' ';
                i_charcter_pointer--);

        i_index_of_last_space = i_charcter_pointer+1;

        //skip the third token of the time of creation
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) != ' ';
                i_charcter_pointer--);
        //skip the spaces before it
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) == ' ';
                i_charcter_pointer--);

        i_index_of_last_space = i_charcter_pointer+1;

        //skip the fourth token of the time of creation
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) != ' ';
                i_charcter_pointer--);
        //skip the spaces before it
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) == ' ';
                i_charcter_pointer--);

        i_index_of_last_space = i_charcter_pointer+1;

        //skip the fifth token of the time of creation
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) != ' ';
                i_charcter_pointer--);

        //i_charcter_pointer points to the white-space before the
        //time component
        String s_time_of_creation = string.substring(i_charcter_pointer+1,end);
        s_time_of_creation = s_time_of_creation.trim();
        //move to the last non-white-space character before the time
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) == ' ';
                i_charcter_pointer--);

        //i_index_of_last_space points just past the end of the size component
        i_index_of_last_space = i_charcter_pointer+1;

        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) != ' ';
                i_charcter_pointer--);

        String s_size = string.substring(i_charcter_pointer+1,i_index_of_last_space);
        //i_charcter_pointer points to the white-space before the size
        //component

        try {
            // The size is only validated and is returned as its original text; a size beyond the
            // int range fails here like any non-number. Before the listing has started, a failure
            // marks a header line and yields null; after that it throws with the offending text.
            Integer.parseInt(s_size);
        } catch (Exception e) {
            if (has_listing_started) {
                throw  new NetFileException(new String[]
                        {
                            NetFileException.KEY_IDENTIFIER_PREFIX
                            +"smbclient_listing_parse_exception",
                            NetFileException.KEY_IDENTIFIER_PREFIX
                            + "illegal_size",
                            NetFileException.KEY_IDENTIFIER_PREFIX
                            + "textseperator",
                            s_size});
            } else {
                return null;
            }
        }

        //move to the last non-white-space character before the size
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) == ' ';
                i_charcter_pointer--);

        //i_index_of_last_space points just past the end of the type component
        i_index_of_last_space = i_charcter_pointer+1;

        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) != ' ';
                i_charcter_pointer--);

        int i_last_space_before_a_non_whitespace_char =  i_index_of_last_space;

        //i_charcter_pointer points to the white-space before the type component
        int i_index_of_last_whitespace_before_type_component = i_charcter_pointer+1;
        String s_type = string.substring(i_index_of_last_whitespace_before_type_component,
                i_last_space_before_a_non_whitespace_char);

        //move to the last non-white-space character before the type component
        for( ;
                i_charcter_pointer >= start &&
                        string.charAt(i_charcter_pointer) == ' ';
                i_charcter_pointer--);

        //i_index_of_last_space points just past the end of the file name
        i_index_of_last_space = i_charcter_pointer+1;

        // When a file has no attribute column, the token read as the type is really the last word
        // of the name.
        String s_file_name = string.substring(start,i_index_of_last_space);
        s_file_name = s_file_name.trim();

        //Extract of the file atrributes here
        String orig_s_type = s_type;
        s_type = s_type.toUpperCase();
        // A one-word name without attributes leaves nothing before the type token, so that token
        // becomes the name in its original case and the type is cleared.
        if (s_file_name.equals("")) {
            s_file_name = orig_s_type;
            s_type = "";
        }


        // Verify that the file Attributes are valid.  If they are not
        // just ignore them and assume that its a Regular
        // file(non-hidden).
        if ( false == verifyFileAttributes ( s_type )) {
                // The type token held letters outside ADHRS, so it is the last word of a
                // multi-word name: "my file   12 ..." gives the name "my file". A last word made
                // only of those letters, in any case, is still read as attributes.
                s_file_name = string.substring(start,i_last_space_before_a_non_whitespace_char).trim();
                s_type = "";
        }

        // H takes precedence over D, so a hidden directory is dropped as hidden; anything else, an
        // empty type included, becomes "-".
        if (s_type.indexOf("H") > -1) {
            s_type = "H";
        } else if (s_type.indexOf("D") > -1) {
            s_type = "D";
        } else {
            s_type = "-";
        }
        if (s_file_name.equals(".") | s_file_name.equals("..")) {
            return null;
        }
        if (s_type.equalsIgnoreCase("H")) {
            return null;
        }
        return new String[]
                {s_type, s_file_name, s_size, s_time_of_creation};

    }

    // Verify that the String passed contains valid file attributes.  If
    // the attributes string contains an illegal attribute then return FALSE
    // otherwise return TRUE
    private boolean verifyFileAttributes ( String strAttrs ) {
        // No file attributes equals nofile attribute conflicts.
        if ( null == strAttrs ) {
                return(true);
        }

        // No file attributes equals nofile attribute conflicts.
        if ( strAttrs.equals ( "" ) ) {
            return(true);
        }

        // Remove any leading/trailing spaces.
        strAttrs = strAttrs.trim().toUpperCase();

        // look for possible file attributes
        for ( int i=0; i < strAttrs.length(); i++ ) {
            // Letters are checked after trimming and upper-casing, so "dr" passes while "AX" fails
            // on X.
            if ( -1 == FILE_ATTRS.indexOf ( strAttrs.charAt(i))) {
                return(false);
            }
        }

        return(true);
    }

    // Copies the file from the NT share into the user temporary diectory.
    // The local file name is built from the current time, the upper-cased
    // user name and the network file name.
    //
    // @param  local_temporary_dir   The users tmp directory
    // @param  file			Remote system file name to be copied.
    //
    // @return path/name of the local file
    //
    // @exception NetFileException
    String getPCFile(String username,
                    String password,
                    String machine,
                    String share,
                    String file,
                    String start_directory,
                    String domain,
                    String local_temporary_dir,
                    NetFileResource nfr_user_locale_i18n_bucket,
                    String usersession )
    	throws NetFileException
    {
	// Any failure is logged, reported through FileOption.doError and returned as an
	// "ERROR:"-prefixed localized error21 text instead of being thrown. This covers an argument
	// with a quote, semicolon or line break, a local path leaving the temporary directory, and an
	// ERR code from smbclient.
	try {
                    // Milliseconds since the epoch, used as a prefix to vary the local name; dir
                    // /tmp/u, 1000, user bob and file a.txt give /tmp/u/1000BOBa.txt.
                    long l_random = System.currentTimeMillis();
		        // Only a leading quote is removed; a quote anywhere else is then rejected by
		        // checkSmbArgument.
		        if (file.startsWith("\"")){
			    file = file.substring(1,file.length());
			}


            String local_temp_file_name =
                local_temporary_dir + "/" + l_random + username.toUpperCase() + file;

            checkSmbArgument(file, false);
            checkSmbArgument(local_temp_file_name, false);
            // Both paths are resolved canonically, so a name with .. segments that leaves the
            // temporary directory is refused. The separator is appended so that a sibling
            // directory sharing the same prefix does not pass.
            String s_base_dir = new File(local_temporary_dir + "/").getCanonicalPath();
            if (!s_base_dir.endsWith(File.separator)) {
                s_base_dir = s_base_dir + File.separator;
            }
            if (!new File(local_temp_file_name).getCanonicalPath().startsWith(s_base_dir)) {
                throw new NetFileException("local file outside of temporary directory");
            }

            // Both names are quoted inside the single -c command, which is why quotes are rejected
            // in them.
            String s_get_file_command = "get " + "\"" + file + "\"" + " \"" + local_temp_file_name + "\"";
            String[] sa_command = constructCommand(machine, share, username,
                                                   password, start_directory,
                                                   s_get_file_command,
                                                   domain);
            String s_output = execute(sa_command);

            isOutputOk(s_output);

            return local_temp_file_name;
        }  catch(Exception ex) {
	    debug.error("Exception in running Runtime.exec()" , ex);
                    FileOption filopt = new FileOption(logMgr,
                                              s_machine_encoding_original,
                                              ssoToken);
                    filopt.doError(filopt.getPlatformLocalisedString("error21"));
	   return  ("ERROR:" + nfr_user_locale_i18n_bucket.getString("error21"));
        }
    };

    /**
     * Uploads local_temporary_file to remote_target_file under directory with smbclient put and
     * returns the localized info6 text on success. Any failure is logged, passed to
     * FileOption.doError and returned as an "ERROR:"-prefixed error21 text rather than thrown.
     */
    String putPCFile(        String user_name,
			     String password,
			     String machine,
			     String share,
			     String local_temporary_file,
			     String remote_target_file,
			     String directory,
			     String domain,
			     NetFileResource nfr_user_locale_i18n_bucket
			     )
	throws NetFileException
    {

        FileOption filopt = new FileOption(logMgr,
                                           s_machine_encoding_original,
                                           ssoToken);
        try {
	    checkSmbArgument(local_temporary_file, false);
	    checkSmbArgument(remote_target_file, false);
	    String s_command = "put "+"\""+local_temporary_file+"\""+" \""+remote_target_file+"\"";
	    String[] sa_command =
		constructCommand(machine, share, user_name,
                                 password, directory, s_command,
                                 domain);
	    String s_output=execute(sa_command);

	    isOutputOk(s_output);

	    return  nfr_user_locale_i18n_bucket.getString("info6");
	} catch (Exception ex) {
	    debug.error("Exception putting file", ex);
	    filopt.doError(filopt.getPlatformLocalisedString("error21"));
	    return  ("ERROR:" + nfr_user_locale_i18n_bucket.getString("error21"));
	} finally {
            filopt = null;
        }
    }

    // Searches the share for names containing the pattern. If nothing
    // is found a single blank entry is returned.
    String[] smbDir(
			String usernam,
			String passwrd,
			String machnam,
			String sharenam,
			String pattern,
			String dir_nam,
			String domainname,
			int maxsrchdir,
			NetFileResource nfr_user_locale_i18n_bucket
			)
	throws NetFileException
    {
	// The eight-space entry stands for no match; search itself returns an empty array in that
	// case.
	String[] sa_results =
	    search(  usernam, passwrd,
		     machnam,  sharenam,
		     pattern, dir_nam,
		     domainname, maxsrchdir,
		     nfr_user_locale_i18n_bucket
		     );

	if (sa_results.length == 0) {
	    return new String[] {"        "};
	}

	return sa_results;
    }; 

    /**
     * Lists dir_nam with getPCDir and walks the flattened listing four strings at a time. A
     * directory is searched recursively first and is then added itself if its name contains
     * pattern; a file is added if its name contains pattern, using a case-sensitive substring
     * test. With share docs, an empty dir_nam and pattern rep, file report.txt gives
     * \docs\report.txt, and a directory rep2 gives \docs\rep2\ followed by any error text from
     * searching inside it.
     */
    String[] search (
			String usernam,
			String passwrd,
			String machnam,
			String sharenam,
			String pattern,
			String dir_nam,
			String domainname,
			int maxsrchdir,			 
			NetFileResource nfr_user_locale_i18n_bucket
			)
	throws NetFileException
    {
	try {
	    // Counts every call on the instance, the top one included; once the count exceeds
	    // maxsrchdir each further call returns nothing and the loop below stops taking entries.
	    // With maxsrchdir 1 only the starting directory is listed, and its first subdirectory ends
	    // the loop.
	    i_number_of_directories_traversed++;
	    debug.message(this + ":" + "Directory number being searched=" + i_number_of_directories_traversed);
	    if (i_number_of_directories_traversed > maxsrchdir) {
		return new String[0];
	    }

	    String[] sa_file_listing = getPCDir(usernam,
						     passwrd,
						     machnam,
						     sharenam,
						     dir_nam,
						     domainname,
						     nfr_user_locale_i18n_bucket
						     );

	    Vector v_search_results = new Vector();
	    
	    int i = 0; 
	    while( i < sa_file_listing.length && i_number_of_directories_traversed <= maxsrchdir) {

		if(sa_file_listing[i].startsWith("ERROR:") ) {
		    throw new NetFileException(new String[]
			{
			    NetFileException.KEY_IDENTIFIER_PREFIX
			    + "error13",
			    NetFileException.KEY_IDENTIFIER_PREFIX
			  +"textseperator",
			    sharenam + dir_nam + "\\"});
		}

		// Directory entries carry type D from getPCDir; the name is at i+1.
		if (sa_file_listing[i].equalsIgnoreCase("d")) {
		    String  s_error =  s_empty_string;
		    String  s_directory = dir_nam + "\\"+sa_file_listing[i+1];
		    // An error inside a subdirectory does not stop the search. Its localized message is
		    // appended to that directory's own entry if the name matches, and is dropped
		    // otherwise.
		    try {
			String[] sa_search_results = search(usernam, passwrd,
							    machnam, sharenam,
							    pattern, s_directory,
							    domainname, maxsrchdir,
							    nfr_user_locale_i18n_bucket
							    );
			for (int j =0 ; j < sa_search_results.length; j++) {
			    v_search_results.addElement(sa_search_results[j]);
			}
		    }
		    catch (NetFileException e) {
			s_error = "(" + e.getMessage(nfr_user_locale_i18n_bucket) + ")";
		    }

		    if (sa_file_listing[i+1].indexOf(pattern) > -1) {
			v_search_results.addElement("\\" + sharenam+s_directory+"\\"+
						    s_error);
		    }
		} else {
		    if (sa_file_listing[i+1].indexOf(pattern) > -1) {
			v_search_results.addElement("\\" + sharenam+dir_nam+"\\"+
						    sa_file_listing[i+1]);	
		    }
		}
		
		i+=4;
	    }

	    
	    if (v_search_results.size() == 0 ) {
		return new String[0];
	    }

	    String[] sa_new_results = new String[v_search_results.size()];
	    for(i = 0; i < sa_new_results.length; i++) {
		sa_new_results[i] = (String) v_search_results.elementAt(i);
	    }
	    
	    return sa_new_results;
	} catch (NetFileException e) {
	    throw  e;
	} catch (Exception e) {
	    throw  new NetFileException(new String[]
		{
		    NetFileException.KEY_IDENTIFIER_PREFIX
		    + "error13",
		    NetFileException.KEY_IDENTIFIER_PREFIX
		    +"textseperator",
		    sharenam + dir_nam + "\\"});
	}
    };

    /**
     * Creates directory_to_create inside parent_directory with smbclient mkdir and returns the
     * localized warning52 text on success. Any failure, a rejected name included, becomes the
     * could_not_create_directory key.
     */
    String mkdir(String machine, String share, String user_name,
		 String password, String domain, String parent_directory,
		 String directory_to_create, NetFileResource nfr_user_locale_i18n_bucket)
	throws NetFileException
    {
        try {

            checkSmbArgument(directory_to_create, false);
            String command = new StringBuffer("mkdir \"").append(directory_to_create).
		append("\"").toString();

            String[] sa_command =
                constructCommand(machine, share, user_name,
                                 password, parent_directory, command,
                                 domain);
            String output = execute(sa_command);

            isOutputOk(output);
            return  nfr_user_locale_i18n_bucket.getString("warning52");
        }  catch (Exception e) {
            throw  new NetFileException(NetFileException.KEY_IDENTIFIER_PREFIX
                       + "could_not_create_directory");
        }
    };

    // Delete file.
    // @param  file                    File to delete.
    String delPCFile(
		     String user_name,
		     String password,
		     String machine,
		     String share,
		     String file,
		     String directory,
		     String domain,
		     NetFileResource nfr_user_locale_i18n_bucket
		     )
	throws NetFileException
    {
	// Quotes are allowed in file because the name is expected to arrive with a quote at each end;
	// those two characters are cut off before the name is looked for in the output. A name shorter
	// than two characters throws there and is reported as the connection error string. Returns the
	// info5 text on success and the error34 text when the name is still in the output.
	try {
	    // remove the file using smbclient
	    checkSmbArgument(file, true);
	    String[] sa_command = 
		constructCommand(machine, share, user_name,
                                 password, directory,
                                 "rm \"" + file
                                 +"\"", domain);
            String s_output=execute(sa_command);
	    isOutputOk(s_output);
	    // the file name still showing up in the output, below smbclient's
	    // Domain=[] OS=[] Server=[] line, means the delete failed
	    int i_after_header = s_output.indexOf("Server=[");
	    // Without a Server=[ line the search starts at 0; with one it starts at that line's
	    // newline, so the header's own text is not matched.
	    i_after_header = (i_after_header < 0) ? 0 : s_output.indexOf(c_eol, i_after_header);
	    if ((s_output.indexOf(file.substring(1,file.length()-1), i_after_header)) >= 0) {
		return nfr_user_locale_i18n_bucket.getString("error34");	
	    }
        }  
        catch (Exception e) {
            debug.error("Problem in deleting file "+file+
		    " on machine "+machine, e);
	    return ("ERROR:"+
		    nfr_user_locale_i18n_bucket.getString("error_in_connection_to_server"));
	}
	return  nfr_user_locale_i18n_bucket.getString("info5");
    };

    /**
     * Runs an anonymous share listing with no user, password or domain, so -N is used and no
     * PASSWD is set. It returns {domain, OS, server} from the first line searchHostInfo can read,
     * or null when none can. An ERRnoaccess code is tolerated so that refused access still lets
     * the header line be read; every other failure becomes error27.
     */
    String[] getWinHostInfo(String machine, 
			    NetFileResource nfr_user_locale_i18n_bucket)
	throws NetFileException
    {
	try {
	    String[] command =
		constructListSharesCommand(machine,
				     null,
				     null,
				     s_empty_string);
	    String result = execute(command);

	    try {
		isOutputOk(result);
	    } catch (NetFileException e) {
		if (e.getMessage().indexOf("ERRnoaccess") <= -1) {
		    throw e;
		}
	    }
	    int i_start = 0;
	    int i_end = -1;
	    String[] sa_host_info = null;
	    int i_length = result.length();
	    int i_max_index = i_length - 1;
	    // Each pass takes the text from i_start to the next newline; the loop ends at the last
	    // character or when no newline follows, the same walk getErrorCode uses.
	    while( i_end < i_max_index) {
		i_start = i_end +1;
		if (i_start >= i_max_index ) {
		    break;
		}	
		i_end = result.indexOf(c_eol,i_start);
		if (i_start > i_end) {
		    break;
		}
		sa_host_info = searchHostInfo(result,i_start,i_end);
		if (sa_host_info != null) {
		    break;
		}
	    }

	    return sa_host_info;
	} catch (Exception e) {
	    debug.message("Exception in getting Windows info", e);
	    throw new NetFileException(NetFileException.KEY_IDENTIFIER_PREFIX
				       + "error27");
	}
    }

    /**
     * Gives the position of to_search at or after lower_limit, or -1 when it is absent or starts
     * after upper_limit; a match may start at upper_limit itself.
     */
    private int search(String searched, String to_search, int lower_limit, int upper_limit) {
	int i_index = searched.indexOf(to_search,lower_limit);
	if ( i_index < lower_limit ) {
	    return -1;
	}

	if( i_index > upper_limit) {
	    return  -1;
	}

	return  i_index;
    }

    /**
     * Expects Domain, OS and Server in that order, each followed by = and a bracketed value, all
     * starting before i_end, so "Domain=[D1] OS=[O1] Server=[S1]" gives {"D1","O1","S1"}. Any
     * missing piece gives null, and an empty value such as [] gives an empty string.
     */
    private String[] searchHostInfo(String string, int i_start, int i_end) {
	int i_index_of_domain = search(string,"Domain",i_start, i_end);
	if (i_index_of_domain < 0) {
	    return null;
	}

	int i_index_of_equal = search(string,"=",i_index_of_domain,i_end);
	if (i_index_of_equal < 0) {
	    return  null;
	}

	int i_index_of_opening_bracket_1 = search(string,"[",i_index_of_equal,i_end);
	if (i_index_of_opening_bracket_1 < 0) {
	    return null;
	}

	int i_index_of_closing_bracket_1 = search(string,"]",i_index_of_opening_bracket_1,i_end);
	if (i_index_of_closing_bracket_1 < 0) {
	    return null;
	}

	int i_index_of_os = search(string,"OS",i_index_of_closing_bracket_1,i_end);
	if (i_index_of_os < 0) {
	    return null;
	}

	i_index_of_equal = search(string,"=",i_index_of_os,i_end);
	if (i_index_of_equal < 0) {
	    return null;
	}

	int i_index_of_opening_bracket_2 = search(string,"[",i_index_of_equal,i_end);
	if (i_index_of_opening_bracket_2 < 0) {
	    return null;
	}

	int i_index_of_closing_bracket_2 = search(string,"]",i_index_of_opening_bracket_2,i_end);
	if (i_index_of_closing_bracket_2 < 0) {
	    return null;
	}

	int i_index_of_server = search(string,"Server",i_index_of_closing_bracket_2,i_end);
	if (i_index_of_server < 0) {
	    return null;
	}

	i_index_of_equal = search(string,"=",i_index_of_server,i_end);
	if (i_index_of_equal < 0) {
	    return null;
	}

	int i_index_of_opening_bracket_3 = search(string,"[",i_index_of_equal,i_end);
	if (i_index_of_opening_bracket_3 < 0) {
	    return null;
	}

	int i_index_of_closing_bracket_3 = search(string,"]",i_index_of_opening_bracket_3,i_end);
	if (i_index_of_closing_bracket_3 < 0) {
	    return null;
	}

	return new String[] {  string.substring(i_index_of_opening_bracket_1+1, i_index_of_closing_bracket_1),
			       string.substring(i_index_of_opening_bracket_2+1, i_index_of_closing_bracket_2),
			       string.substring(i_index_of_opening_bracket_3+1,i_index_of_closing_bracket_3)
	};
    }

    /**
     * Runs the command array directly, without a shell, and returns its standard output decoded by
     * read; standard error is neither read nor returned. The password recorded by the latest
     * command builder call on this instance goes into the PASSWD environment variable when it is
     * not null, even if it is empty. The process is destroyed once its output reaches end of
     * stream; on failure it is destroyed and the exception rethrown.
     */
    String execute(String[] command)
	throws Exception
    {
	Process process = null;
	try {
            ProcessBuilder pb_smbclient = new ProcessBuilder(command);
	    if (s_password != null) {
		pb_smbclient.environment().put("PASSWD", s_password);
	    }
            process = pb_smbclient.start();
	    InputStream process_output_stream = process.getInputStream();
	    String process_output = read(process_output_stream);
	    try {
		process.destroy();
	    } catch (Exception e) {
		debug.error("Problem destroying the process", e);
	    }
	    return process_output;
	} catch (Exception e) {
	    debug.error("Exception in executing smbclient command", e);
	    if (process != null) {
		process.destroy();
	    }
	    throw e;
	}
    }

    /**
     * Decodes with the caller's original encoding name, not the smbclient one, and rebuilds the
     * text line by line with '\n' after each line. CR LF endings therefore come back as '\n', and
     * non-empty output always ends with '\n'. An unsupported encoding name throws, and reading
     * blocks until the process closes its output.
     */
    String read(InputStream stream)
	throws Exception
    {
	    StringBuffer buffer = new StringBuffer();
	    
	    debug.message("Encoding to read smb output="
			  +s_machine_encoding_original);
	    InputStreamReader ips_reader = new InputStreamReader(stream, s_machine_encoding_original);
	    BufferedReader  br_list = new BufferedReader(ips_reader);
	    String s_input_line = null;
	    while(true) {
		s_input_line = br_list.readLine();
		if(s_input_line == null) {
		    break;
		}
		buffer.append(s_input_line).append(c_eol);
	    }
	    ips_reader = null;

	    return buffer.toString();
    }; 

    /**
     * Builds smbclient -L arguments and records password in s_password for execute. -N is added
     * whenever password is null or empty, and also with a password when no user is given; -U adds
     * the user and -W the domain only when they are not blank. domain must not be null, since it
     * is trimmed, and the host is passed with one leading backslash.
     */
    private String[] constructListSharesCommand(String service, String user_name, String password, String domain )
    {
	s_password = password;

        if ((password != null) && ! password.equals(s_empty_string)) {

            if (domain.trim().equals(s_empty_string)) {
		if (user_name == null || user_name.trim().equals(s_empty_string)) {
		    return new String[] {ABS_PATH_SMBCLIENT, "-L",
                                     "\\" + service, "-N","-t",s_machine_encoding,"-s", ABS_PATH_SMB_CONF};
		} else {
		    return new String[] {ABS_PATH_SMBCLIENT, "-L",
                                     "\\" + service, "-U", user_name,"-t",s_machine_encoding,"-s",ABS_PATH_SMB_CONF};
		}
	    }
	    else {
		if (user_name == null || user_name.trim().equals(s_empty_string)) {
		    return new String[] {ABS_PATH_SMBCLIENT, "-L",
				       "\\" + service, "-N", "-W", domain, "-t",s_machine_encoding,"-s",ABS_PATH_SMB_CONF};
		} else {
		    return new String[] {ABS_PATH_SMBCLIENT, "-L",
				       "\\" + service, "-U", user_name, "-W", domain, "-t",s_machine_encoding,"-s",ABS_PATH_SMB_CONF};
		}
	    }
        }  else {
            if(domain.trim().equals(s_empty_string)) {
		if (user_name == null || user_name.trim().equals(s_empty_string)) {
		    return new String[] {ABS_PATH_SMBCLIENT, "-L",
                                 "\\" + service, "-N","-t",s_machine_encoding,"-s",ABS_PATH_SMB_CONF};
		}  else {
		    return new String[] {ABS_PATH_SMBCLIENT, "-L",
				       "\\" + service, "-N","-U",user_name,"-t",s_machine_encoding,"-s",ABS_PATH_SMB_CONF};
		}

	    } else {
		if (user_name == null || user_name.trim().equals(s_empty_string)) {
		    return new String[] {ABS_PATH_SMBCLIENT, "-L",
						 "\\" + service, "-N", "-W", domain, "-t",s_machine_encoding,"-s",ABS_PATH_SMB_CONF};
		} else {
		    return new String[]{ABS_PATH_SMBCLIENT,"-L","\\"+service,"-N", "-U", user_name,"-W",domain,"-t",s_machine_encoding,"-s",ABS_PATH_SMB_CONF};
		}
	    }
        }
    }


    /**
     * Builds arguments that connect to the share, change to start_directory with -D (a single
     * backslash when it is empty) and run command with -c, and records password in s_password for
     * execute. -N is added only when password is null or empty, and -U and -W follow the same
     * blank tests as the list command. start_directory and domain must not be null.
     */
    private String[] constructCommand(String service, String share, String user_name, String password, String start_directory, String command,
	    String domain) 
    {
	if (start_directory.equals(s_empty_string)) {
	    start_directory = "\\";
	}

	// Service host1 and share docs give \\host1\docs.
	String s_service = new StringBuffer("\\\\").append(service).append("\\").append(share).toString();
	s_password = password;

	if(password != null && !password.equals(s_empty_string)) {
		if (domain.trim().equals(s_empty_string)) {
		    if (user_name == null || user_name.trim().equals(s_empty_string)) {
				return new String[] {ABS_PATH_SMBCLIENT, s_service,
                                                     "-D", start_directory,"-s",ABS_PATH_SMB_CONF ,"-t",s_machine_encoding,"-c",command,";"};
		    } else {
				return new String[] {ABS_PATH_SMBCLIENT,s_service,"-U",user_name,
                                             "-D", start_directory,  "-s",ABS_PATH_SMB_CONF,"-t",s_machine_encoding,"-c",command,";"};


		    }
		} else {
                    if (user_name == null || user_name.trim().equals(s_empty_string)) {
			return new String[] {ABS_PATH_SMBCLIENT, s_service,
					   "-D", start_directory, "-W",
					   domain, "-s",ABS_PATH_SMB_CONF ,"-t",s_machine_encoding,"-c",command,";"};
		    } else {
			return new String[] {ABS_PATH_SMBCLIENT, s_service,"-U",user_name,
					   "-D", start_directory, "-W",
					   domain, "-s",ABS_PATH_SMB_CONF ,"-t",s_machine_encoding,"-c",command,";"};
		    }
		    }
	    }
	    else {
		//no password given
		if (domain.trim().equals(s_empty_string)) {
		    if (user_name == null || user_name.trim().equals(s_empty_string)) {
				return new String[] {ABS_PATH_SMBCLIENT, s_service, "-N",
                                     "-D", start_directory,"-s",ABS_PATH_SMB_CONF ,"-t",s_machine_encoding,"-c",command,";"};
                    } else {
				return new String[] {ABS_PATH_SMBCLIENT,s_service,"-N","-U",user_name,
                                             "-D", start_directory,"-s",ABS_PATH_SMB_CONF ,"-t",s_machine_encoding,"-c",command,";"};
		    }
		}
		else {
		    if (user_name == null || user_name.trim().equals(s_empty_string)) {
			return new String[] {ABS_PATH_SMBCLIENT, s_service, "-N",
                                             "-D", start_directory, "-W",
						   domain, "-s",ABS_PATH_SMB_CONF,"-t",s_machine_encoding,"-c",command,";"};
		    } else {
				return new String[] {ABS_PATH_SMBCLIENT,s_service, "-N" ,"-U", user_name,"-D",start_directory,
						   "-W",domain, "-s",ABS_PATH_SMB_CONF ,"-t",s_machine_encoding,"-c",command,";"};
		    }
		}
	    }
    }

    // Rejects arguments that would split or extend an smbclient -c command.
    private static void checkSmbArgument(String argument, boolean allow_quotes)
	throws NetFileException
    {
	// A null argument passes unchecked. Semicolons and line breaks are refused, and quotes too
	// unless allow_quotes is set, which only delPCFile does because its name arrives already
	// quoted.
	if (argument == null) {
	    return;
	}
	if (argument.indexOf(';') > -1 || argument.indexOf('\n') > -1
	    || argument.indexOf('\r') > -1
	    || (!allow_quotes && argument.indexOf('"') > -1)) {
	    throw new NetFileException("illegal character in smbclient argument");
	}
    }

    /**
     * Never returns false: success returns true, and any code found by getErrorCode is thrown with
     * the key prefix, so ERRnoaccess becomes the message text getWinHostInfo looks for.
     */
    private boolean isOutputOk(String output)
	throws  NetFileException
    {
        String error_code = getErrorCode(output);
	debug.message("Error code="+error_code);
        if (error_code != null) {
	    throw  new NetFileException(
			       NetFileException.KEY_IDENTIFIER_PREFIX
			       +error_code);
        }
        return true;
    };
    
    /**
     * Returns the code from the first line in which searchForError finds one, or null. Text after
     * the last newline is not examined, and neither is a line starting at the final character.
     */
    private String  getErrorCode(String string) {
	int i_start = 0;
	int i_end = -1;
	String error_code = null;
	int i_length = string.length();
	int i_max_index = i_length - 1;
	while( i_end < i_max_index) {
	    i_start = i_end +1;
	    if (i_start >= i_max_index ) {
		break;
	    }	
	    i_end = string.indexOf(c_eol,i_start);
	    if (i_start > i_end) {
		break;
	    }
	    error_code = searchForError(string,i_start,i_end);
	    if (error_code != null) {
		break;
	    }
	}
	return error_code;
    }

    /**
     * Needs ERR and then a dash within the line. If another ERR follows the dash in the same line,
     * the code runs from it to the next space: "ERRDOS - ERRnoaccess (x)" gives ERRnoaccess, while
     * a code with no space before the line end gives null. If no ERR appears anywhere after the
     * dash, the token after the dash's token is returned when it parses as an integer, so "ERRSRV
     * - 5 x" gives 5.
     */
    private String searchForError(String string, int i_start, int i_end) {
	int i_index = string.indexOf("ERR",i_start);
	if (i_start > i_index) {
	    return null;
	}

	if (i_index >= i_end) {
	    return null;
	}

	int i_last_index = i_index;
	i_index = string.indexOf("-",i_last_index);
	if (i_last_index > i_index) {
	    return null;
	}
	
	if (i_index >= i_end) {
	    return null;
	}

	i_last_index = i_index;
	i_index = string.indexOf("ERR",i_last_index);
	if (i_last_index > i_index) {
	    int i;

            /* no ERR after the dash: take the numeric code of the next token */
	    
	    for(i  = i_last_index; i < i_end && !Character.isWhitespace(string.charAt(i)) ; i++) {
	    }

	    int j = i + 1;
	    //jump all space chars.
	    while ( j < i_end && Character.isWhitespace(string.charAt(j))) { j++; }
	    int k = j + 1;
	    while ( k < i_end && ! Character.isWhitespace(string.charAt(k))) { k++; }
	    String s_code = string.substring(j,k).trim();
	    try {
		Integer.parseInt(s_code);
		return s_code;
	    } catch (NumberFormatException e) {
		return null;
	    }
	}
	if (i_index >= i_end) {
	    return null;
	}
	
	for(int i  = i_index; i < i_end; i++) {
	    if (string.charAt(i) == ' ') {
		return string.substring(i_index,i);
	    }
	}
	return null;
    }
    
	
    /**
     * Maps the encoding through FileOption's localized platform strings, using the encoding name
     * as the key; the result is what -t receives.
     */
    private String getSmbNameForEncoding(String encoding) {
	FileOption file_option = new FileOption(logMgr,encoding,ssoToken);
	return file_option.getPlatformLocalisedString(encoding);
    }

    //This method renames the input remote file/directory
    //on the remote windows machine.
    public void rename(String username,
		       String password,
		       String machine,
		       String domain,
		       String share,
		       String directory,
		       String old_file_name,
		       String new_file_name)
	throws NetFileException
    {
        // The quoted old and new names are separated by spaces inside the rename command. Any
        // failure, a rejected name included, becomes the noop_no_reason key.
        try {
	    checkSmbArgument(old_file_name, false);
	    checkSmbArgument(new_file_name, false);
	    String[] sa_command =
		constructCommand(machine,
				 share,
				 username,
				 password, 
				 directory,
				 "rename " + "\"" + old_file_name + "\""
				 + "    " + "\"" + new_file_name +"\"",
				 domain);
	    String s_output = execute(sa_command);
	    isOutputOk(s_output);
        } catch (Exception e) {
	    throw  new NetFileException(NetFileException.KEY_IDENTIFIER_PREFIX
					+ "noop_no_reason");
        }
    }
}
