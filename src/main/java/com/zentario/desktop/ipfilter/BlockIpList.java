/*
 * Loads a set of blocked address entries once and answers whether an address matches any of them.
 * getInstance builds the single shared instance on first use, which reads the entries through
 * load. isBlocked then tests an address against the entries with IpMatcher.matches. Only load
 * changes the set, and it runs before the instance is published.
 */
package com.zentario.desktop.ipfilter;

import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.StringUtils2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class BlockIpList
{

    /**
     * Trimmed entry lines, each a literal or a CIDR range; duplicate lines collapse into one
     * entry.
     */
    private Set<String> blockedIps;
    private static volatile BlockIpList instance;
    
    public static BlockIpList getInstance()
    {
        // The volatile field lets later calls skip the lock, and the second check inside stops two
        // racing threads from both loading.
        if (instance == null)
        {
            synchronized (BlockIpList.class)
            {
                if (instance == null)
                {

                    // The list is loaded into a local first, so no thread can see a half-filled
                    // instance.
                    BlockIpList list = new BlockIpList();
                    list.blockedIps = new HashSet<>();
                    list.load();
                    instance = list;
                }
            }
        }
        return instance;
    }

    public boolean isBlocked(String ip)
    {
        for (String target : blockedIps)
        {
            if (IpMatcher.matches(ip,target))
            {
                return true;
            }
        }
        return false;
    }

    private void load()
    {
        InputStream is = null;
        try
        {
            // A file at the fixed filesystem path takes precedence over the copy bundled on the
            // classpath.
            if (Files.exists(Paths.get("/opt/acmeremote/conf/blockip.txt")))
            {
                is = new BufferedInputStream(new FileInputStream("/opt/acmeremote/conf/blockip.txt"));
            }
            else
            {
                is = BlockIpList.class.getResourceAsStream("/sec/blockip.txt");
            }
            BufferedReader dataInputStream = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = dataInputStream.readLine()) != null)
            {
                line = line.trim();
                if (!StringUtils2.isEmpty(line) && !line.startsWith("#"))
                {
                    blockedIps.add(line);
                }
            }

        }
        catch (Exception ex)
        {
            // Failures are only printed; lines read before the failure stay, and if neither source
            // exists the list is empty and blocks nothing.
            ex.printStackTrace();
        }
        finally
        {
            IoUtils.close(is);
        }
    }
    
    public static void main(String[] argvs)
    {
        System.out.println(getInstance().isBlocked("203.0.113.1"));
    }

}
