UPDATE eim_contact SET %_list_details% WHERE eim_owner_id = %_eim_owner_id% AND uid_contact = %_uid_contact%
