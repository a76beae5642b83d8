/*
 * Describes one group by id, code and domain and derives its web URLs in configure, which must run
 * before the URL fields hold anything. Known groups persist as a JSON list of string maps under
 * "groups" in the "config" SharedPreferences, and the current group's id under "groups.current". A
 * config can come from a Bundle written by saveToBundle, from GroupConfigFetcher, or from
 * restoreCurrentGroup; saveGroup inserts or updates the stored entry and marks it current. Ids are
 * stored as strings and parsed back with Integer.valueOf, so a non-numeric stored id throws
 * NumberFormatException in every method that scans the list.
 */
package com.dallania.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GroupConfig {
    protected String groupCode = "";
    protected int groupId = 0;
    protected String domain = "";
    
    public String homeUrl = "";
    public String panelUrl = "";
    public String aboutUrl = "";
    public String signinUrl = "";
    public String mobileUrl = "";
    
    public GroupConfig() { };
    
    /**
     * A null bundle leaves id 0 and every URL empty.
     */
    public GroupConfig(Bundle from) {
        if(from != null) {
            Bundle configBundle = from.getBundle("group_config");
            
            int newId = configBundle.getInt("config.groupid", this.groupId);
            String newGroupCode = configBundle.getString("config.groupcode", this.groupCode);
            String newDomain = configBundle.getString("config.domain", this.domain);
            // Only ids above 0 or exactly -1 replace the defaults; a stored id of 0 keeps id 0,
            // code "" and domain "".
            if(newId > 0 || newId == -1) {
                this.groupId = newId;
                this.groupCode = newGroupCode;
                this.domain = newDomain;
            }
        }
        
        // Id -1 passes here and gets URLs, but saveGroup and saveCredentials ignore any id at or
        // below 0.
        if(this.groupId > 0 || this.groupId == -1) {
            this.configure(this.groupId, this.groupCode, this.domain);
        }
    }
    
    /**
     * Returns stored ids in order of first appearance with duplicates dropped, and an empty list
     * when nothing is stored; entries without an id are skipped.
     */
    public static ArrayList<Integer> listGroupIds(Context context) {
        ArrayList<Integer> groupIds = new ArrayList<Integer>();
        ArrayList<Map<String, String>> groups = GroupConfig.loadGroupList(context);
        if(groups == null) {
            return groupIds;
        }
        
        for (Map<String, String> group : groups) {
            if(!group.containsKey("config.groupid")) {
                continue;
            }
            
            int groupId = Integer.valueOf(group.get("config.groupid")).intValue();
            if(!groupIds.contains(groupId)) {
                groupIds.add(groupId);
            }
        }
        
        return groupIds;
    }
    
    /**
     * Writing 0 makes restoreCurrentGroup report no current group; apply writes asynchronously.
     */
    public static void clearCurrentGroup(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("config", 0);
        SharedPreferences.Editor editor = pref.edit();
        
        editor.putInt("groups.current", 0);
        editor.apply();
    }
    
    /**
     * Gson parses into the raw ArrayList class, so each entry is a generic string-keyed map;
     * values are strings because saveGroup and saveCredentials only store strings. Returns null
     * when the "groups" key is absent.
     */
    private static ArrayList<Map<String, String>> loadGroupList(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("config", 0);
        if (pref.contains("groups")) {
            String groupsJson = pref.getString("groups", "");
            ArrayList groups = new ArrayList();
            Gson gson = new Gson();
            Class groupsType = groups.getClass();
            
            groups = (ArrayList)gson.fromJson(groupsJson, groupsType);
            
            return groups;
        } else {
            return null;
        }
    }
    
    public final int getGroupId() {
        return this.groupId;
    }
    
    public final String buildUrl(Context context, String ...parameters) {
        UrlBuilder builder = UrlBuilder.create(UrlBuilder.appendParams(this.mobileUrl, parameters), context);
        
        return builder.uri.toString();
    }
    
    public final void configure(int groupId, String groupCode, String domain) {
        this.groupId = groupId;
        this.groupCode = groupCode;
        this.domain = domain;
        
        this.homeUrl = "https://" + this.domain + "/" + this.groupCode + "/webview/main";
        this.panelUrl = "https://" + this.domain + "/" + this.groupCode + "/webview/panel";
        this.aboutUrl = "https://" + this.domain + "/" + this.groupCode + "/webview/about";
        this.signinUrl = "https://" + this.domain + "/" + this.groupCode + "/webview/signin";
        
        this.mobileUrl = "https://" + this.domain + "/mobile/android";
    }
    
    /**
     * Writes the keys the Bundle constructor reads, so new GroupConfig(bundle) restores id, code
     * and domain and recomputes the URLs.
     */
    public final void saveToBundle(Bundle toBundle) {
        if(toBundle == null) {
            return;
        }
        
        Bundle configBundle = new Bundle();
        configBundle.putInt("config.groupid", this.groupId);
        configBundle.putString("config.groupcode", this.groupCode);
        configBundle.putString("config.domain", this.domain);
        
        toBundle.putBundle("group_config", configBundle);
    }
    
    /**
     * Only updates a group that saveGroup already stored: returns false for an id at or below 0,
     * an empty store or no matching entry. On a match it puts the username and password into that
     * entry and rewrites the whole list.
     */
    public final boolean saveCredentials(Context context, String username, String password) {
        ArrayList<Map<String, String>> groups = GroupConfig.loadGroupList(context);
        
        if(this.groupId <= 0) {
            return false;
        }
        
        if(groups == null) {
            return false;
        }
        
        Iterator iterator = groups.iterator();
        
        while(iterator.hasNext()) {
            Map<String, String> group = (Map)iterator.next();
            
            if(group.containsKey("config.groupid")) {
                int storedId = Integer.valueOf((String)group.get("config.groupid")).intValue();
                if(storedId == this.groupId && this.groupId > 0) {
                    group.put("config.username", username);
                    group.put("config.password", password);
                    
                    SharedPreferences pref = context.getApplicationContext().getSharedPreferences("config", 0);
                    SharedPreferences.Editor editor = pref.edit();
                    Gson gsonSaveGroup = new Gson();
                    editor.putString("groups", gsonSaveGroup.toJson(groups));
                    editor.apply();
                    
                    return true;
                }
            }
        }

        return false;
    }
    
    public final String getDomain() {
        return this.domain;
    }
    
    /**
     * Returns the first stored map whose id equals this one, or null when nothing is stored, no
     * entry matches or the id is at or below 0. The map comes from a freshly parsed list, so
     * changing it does not touch storage.
     */
    public final Map<String, String> findStoredGroup(Context context) {
        ArrayList<Map<String, String>> groups = GroupConfig.loadGroupList(context);
        Map<String, String> currentGroup = null;
        
        if(groups == null) {
            return currentGroup;
        }
        
        Iterator iterator = groups.iterator();
        
        while(iterator.hasNext()) {
            Map<String, String> group = (Map)iterator.next();
            
            if(group.containsKey("config.groupid")) {
                int storedId = Integer.valueOf((String)group.get("config.groupid")).intValue();
                if(storedId == this.groupId && this.groupId > 0) {
                    currentGroup = group;
                    break;
                }
            }
        }
        
        return currentGroup;
    }
    
    /**
     * Returns false and leaves this config unchanged when no list is stored, "groups.current" is
     * missing or 0, or no entry has that id. On a match it reconfigures from the stored id, code
     * and domain, recomputing every URL.
     */
    public final boolean restoreCurrentGroup(Context context) {
        ArrayList<Map<String, String>> groups = GroupConfig.loadGroupList(context);
        Map<String, String> currentGroup = null;
        int currentGroupId = 0;
        
        if(groups != null) {
            SharedPreferences pref = context.getApplicationContext().getSharedPreferences("config", 0);
            if(pref.contains("groups.current")) {
                currentGroupId = pref.getInt("groups.current", 0);
                if(currentGroupId == 0) {
                    currentGroup = null;
                } else {

                    Iterator iterator = groups.iterator();

                    while(iterator.hasNext()) {
                        Map<String, String> group = (Map)iterator.next();

                        if(group.containsKey("config.groupid")) {
                            int storedId = Integer.valueOf((String)group.get("config.groupid")).intValue();
                            if(storedId == currentGroupId && currentGroupId > 0) {
                                currentGroup = group;
                                break;
                            }
                        }
                    }
                }
            } else {
                currentGroup = null;
            }
        }

        if(currentGroup != null) {
            this.configure(Integer.valueOf(currentGroup.get("config.groupid")).intValue(),
               currentGroup.get("config.groupcode"),
               currentGroup.get("config.domain")
            );
            
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Does nothing for an id at or below 0. The matching entry is reused, so credentials stored in
     * it survive; it is removed and appended again, moving it to the end of the list.
     */
    public final void saveGroup(Context context) {
        if(this.groupId <= 0) {
            return;
        }
        
        ArrayList<Map<String, String>> groups = GroupConfig.loadGroupList(context);
        Map<String, String> currentGroup = null;
        
        if(groups == null) {
            groups = new ArrayList<Map<String, String>>();
        }
        
        Iterator iterator = groups.iterator();
        
        while(iterator.hasNext()) {
            Map<String, String> group = (Map)iterator.next();

            if(group.containsKey("config.groupid")) {
                int storedId = Integer.valueOf((String)group.get("config.groupid")).intValue();
                if(storedId == this.groupId && this.groupId > 0) {
                    currentGroup = group;
                    
                    break;
                }
            }

        }
        
        if(currentGroup == null) {
            currentGroup = new HashMap<String, String>();
        } else {
            groups.remove(currentGroup);
        }

        currentGroup.put("config.groupid", String.valueOf(this.groupId));
        currentGroup.put("config.groupcode", this.groupCode);
        currentGroup.put("config.domain", this.domain);
        groups.add(currentGroup);
        
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("config", 0);
        SharedPreferences.Editor editor = pref.edit();
        Gson gsonSaveGroup = new Gson();
        editor.putString("groups", gsonSaveGroup.toJson(groups));
        // Marks this group current so a later restoreCurrentGroup finds it.
        editor.putInt("groups.current", this.groupId);
        editor.apply();
    }
}
