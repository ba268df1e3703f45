SELECT uid_contact FROM eim_contact WHERE eim_owner_id = %_eim_owner_id% AND %_list_details% ORDER BY eim_contact_id
