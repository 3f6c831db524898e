/*
 * Loads the set of allowed address entries once and answers whether an address matches any of
 * them, in the same way as BlockIpList. getInstance builds and loads the shared instance on first
 * use, and isAllowed checks the entries with IpMatcher.matches.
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

public class WhiteIpList
{

    private Set<String> allowedIps;
    private static volatile WhiteIpList instance;
    
    public static WhiteIpList getInstance()
    {
        if (instance == null)
        {
            // The lock is BlockIpList.class, so first-time setup of this list and of the block
            // list never runs at the same time. The second null check still keeps the load to one
            // run.
            synchronized (BlockIpList.class)
            {
                if (instance == null)
                {
                    WhiteIpList list = new WhiteIpList();
                    list.allowedIps = new HashSet<>();
                    list.load();
                    instance = list;
                }

            }
        }
        return instance;
    }

    /**
     * Stops at the first matching entry; with no entries loaded nothing is allowed.
     */
    public boolean isAllowed(String ip)
    {
        for (String target : allowedIps)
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
            if (Files.exists(Paths.get("/opt/acmeremote/conf/whiteip.txt")))
            {
                is = new BufferedInputStream(new FileInputStream("/opt/acmeremote/conf/whiteip.txt"));
            }
            else
            {
                is = BlockIpList.class.getResourceAsStream("/sec/whiteip.txt");
            }
            BufferedReader dataInputStream = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = dataInputStream.readLine()) != null)
            {
                line = line.trim();
                if (!StringUtils2.isEmpty(line) && !line.startsWith("#"))
                {
                    allowedIps.add(line);
                }
            }

        }
        catch (Exception ex)
        {
            // Errors are only printed; the set keeps whatever lines were read before the failure.
            ex.printStackTrace();
        }
        finally
        {
            IoUtils.close(is);
        }
    }

}
