SELECT %_list_details% FROM eim_contact WHERE eim_owner_id = %_eim_owner_id% AND uid_contact = %_uid_contact%
