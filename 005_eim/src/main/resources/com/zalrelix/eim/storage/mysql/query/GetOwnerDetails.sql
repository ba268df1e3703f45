SELECT %_list_details% FROM eim_owner WHERE eim_owner_id = %_eim_owner_id%
