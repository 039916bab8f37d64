package com.soldato.whocalled.entity;

/**
 * A contact group: its id in the contacts provider, its row id in the block list and its title.
 */
public class Group {
    public String contact_group_id;
    private final String group_id;
    private final String name;

    public Group(String contactGroupId, String groupId, String name) {
        this.contact_group_id = contactGroupId;
        this.group_id = groupId;
        this.name = name;
    }

    public String getContact_group_id() {
        return contact_group_id;
    }

    public String getGroup_id() {
        return group_id;
    }

    public String getName() {
        return name;
    }
}
