-- Stored procedures of the EIM storage (HSQLDB). Each one reports an error code in _result
-- (0 if none) with its message in _result_str: 1 contact not found, 2 group not found,
-- 3 contact already in the group, 4 group already there, 5 contact not in the group,
-- 51 owner not found, 52 owner already there. A function-like procedure returns its value in
-- _result_data; a listing one returns a result set.

CREATE PROCEDURE sp_add_owner(IN _uid_prefix VARCHAR(64), IN _uid_service VARCHAR(64), IN _server VARCHAR(255), IN _uid_account VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  IF EXISTS (SELECT eim_owner_id FROM eim_owner WHERE uid_prefix = _uid_prefix AND uid_service = _uid_service AND server = _server AND uid_account = _uid_account) THEN
    SET _result = 52;
  SET _result_str = 'Owner exists: ' || _uid_account;
  ELSE
    INSERT INTO eim_owner (uid_prefix, uid_service, server, uid_account) VALUES (_uid_prefix, _uid_service, _server, _uid_account);
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_delete_owner(IN _uid_prefix VARCHAR(64), IN _uid_service VARCHAR(64), IN _server VARCHAR(255), IN _uid_account VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  DECLARE v_count INT DEFAULT 0;
  DELETE FROM eim_owner WHERE uid_prefix = _uid_prefix AND uid_service = _uid_service AND server = _server AND uid_account = _uid_account;
  GET DIAGNOSTICS v_count = ROW_COUNT;
  IF v_count = 0 THEN
    SET _result = 51;
  SET _result_str = 'Owner not found: ' || _uid_account;
  ELSE
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_get_id_owner(IN _uid_prefix VARCHAR(64), IN _uid_service VARCHAR(64), IN _server VARCHAR(255), IN _uid_account VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data BIGINT)
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = (SELECT eim_owner_id FROM eim_owner WHERE uid_prefix = _uid_prefix AND uid_service = _uid_service AND server = _server AND uid_account = _uid_account);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_list_owner(OUT _result INT, OUT _result_str VARCHAR(255))
 READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
  DECLARE cur CURSOR WITH RETURN FOR SELECT uid_prefix, uid_service, server, uid_account FROM eim_owner ORDER BY eim_owner_id;
  SET _result = 0;
  SET _result_str = '';
  OPEN cur;
END;

CREATE PROCEDURE sp_get_owner_status(IN _eim_owner_id BIGINT, OUT _result INT, OUT _result_str VARCHAR(255))
 READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
  DECLARE cur CURSOR WITH RETURN FOR SELECT status, status_message, time_login, time_status, time_idle FROM eim_owner WHERE eim_owner_id = _eim_owner_id;
  SET _result = 0;
  SET _result_str = '';
  OPEN cur;
END;

CREATE PROCEDURE sp_get_owner_status_state(IN _eim_owner_id BIGINT, OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data INT)
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = (SELECT status FROM eim_owner WHERE eim_owner_id = _eim_owner_id);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_get_owner_status_message(IN _eim_owner_id BIGINT, OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data VARCHAR(255))
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = (SELECT status_message FROM eim_owner WHERE eim_owner_id = _eim_owner_id);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_get_owner_timestamp(IN _eim_owner_id BIGINT, IN _type_time INT, OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data TIMESTAMP)
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = (SELECT CASE _type_time WHEN 1 THEN time_login WHEN 2 THEN time_status ELSE time_idle END FROM eim_owner WHERE eim_owner_id = _eim_owner_id);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_get_owner_picture(IN _eim_owner_id BIGINT, OUT _result INT, OUT _result_str VARCHAR(255))
 READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
  DECLARE cur CURSOR WITH RETURN FOR SELECT picture_state, picture_checksum, picture_url FROM eim_owner WHERE eim_owner_id = _eim_owner_id;
  SET _result = 0;
  SET _result_str = '';
  OPEN cur;
END;

CREATE PROCEDURE sp_update_owner_state(IN _eim_owner_id BIGINT, IN _status INT, OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  UPDATE eim_owner SET status = _status WHERE eim_owner_id = _eim_owner_id;
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_update_owner_status(IN _eim_owner_id BIGINT, IN _status INT, IN _status_message VARCHAR(255), IN _time_login TIMESTAMP, IN _time_status TIMESTAMP, IN _time_idle TIMESTAMP, OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  UPDATE eim_owner SET status = _status, status_message = _status_message, time_login = _time_login, time_status = _time_status, time_idle = _time_idle WHERE eim_owner_id = _eim_owner_id;
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_update_owner_picture(IN _eim_owner_id BIGINT, IN _picture_state VARCHAR(32), IN _picture_checksum VARCHAR(255), IN _picture_url VARCHAR(1024), OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  UPDATE eim_owner SET picture_state = _picture_state, picture_checksum = _picture_checksum, picture_url = _picture_url WHERE eim_owner_id = _eim_owner_id;
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_start_last_update_cl(IN _eim_owner_id BIGINT, OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  UPDATE eim_group_contact SET is_updated = FALSE WHERE eim_group_id IN (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id);
  UPDATE eim_group SET is_updated = FALSE WHERE eim_owner_id = _eim_owner_id;
  UPDATE eim_contact SET is_updated = FALSE WHERE eim_owner_id = _eim_owner_id;
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_finish_last_update_cl(IN _eim_owner_id BIGINT, OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  DELETE FROM eim_group_contact WHERE is_updated = FALSE AND eim_group_id IN (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id);
  DELETE FROM eim_group WHERE eim_owner_id = _eim_owner_id AND is_updated = FALSE;
  DELETE FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND is_updated = FALSE;
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_has_group(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data BOOLEAN)
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = EXISTS (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group = _uid_group);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_add_group(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group VARCHAR(255), IN _uid_group_alt VARCHAR(255), IN _is_contact_list_update BOOLEAN, OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  DECLARE v_group BIGINT DEFAULT NULL;
  SET v_group = (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group = _uid_group);
  IF v_group IS NULL THEN
    INSERT INTO eim_group (eim_owner_id, uid_contact_list, uid_group, uid_group_alt) VALUES (_eim_owner_id, _uid_contact_list, _uid_group, _uid_group_alt);
    SET _result = 0;
  SET _result_str = '';
  ELSEIF _is_contact_list_update THEN
    UPDATE eim_group SET uid_group_alt = _uid_group_alt, is_updated = TRUE WHERE eim_group_id = v_group;
    SET _result = 0;
  SET _result_str = '';
  ELSE
    SET _result = 4;
  SET _result_str = 'Group exists: ' || _uid_group;
  END IF;
END;

CREATE PROCEDURE sp_delete_group(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  DECLARE v_count INT DEFAULT 0;
  DELETE FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group = _uid_group;
  GET DIAGNOSTICS v_count = ROW_COUNT;
  IF v_count = 0 THEN
    SET _result = 2;
  SET _result_str = 'Group not found: ' || _uid_group;
  ELSE
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_replace_group(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group VARCHAR(255), IN _uid_group_alt VARCHAR(255), IN _uid_group_old VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  DECLARE v_group BIGINT DEFAULT NULL;
  SET v_group = (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group = _uid_group_old);
  IF v_group IS NULL THEN
    SET _result = 2;
  SET _result_str = 'Group not found: ' || _uid_group_old;
  ELSEIF EXISTS (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group = _uid_group AND eim_group_id <> v_group) THEN
    SET _result = 4;
  SET _result_str = 'Group exists: ' || _uid_group;
  ELSE
    UPDATE eim_group SET uid_group = _uid_group, uid_group_alt = _uid_group_alt WHERE eim_group_id = v_group;
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_get_group_details(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data VARCHAR(255))
 READS SQL DATA
BEGIN ATOMIC
  DECLARE v_group BIGINT DEFAULT NULL;
  SET v_group = (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group = _uid_group);
  IF v_group IS NULL THEN
    SET _result = 2;
  SET _result_str = 'Group not found: ' || _uid_group;
  ELSE
    SET _result_data = (SELECT uid_group_alt FROM eim_group WHERE eim_group_id = v_group);
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_get_group_by_details(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group_alt VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data VARCHAR(255))
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = (SELECT MIN(uid_group) FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group_alt = _uid_group_alt);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_get_count_group(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data INT)
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = (SELECT COUNT(*) FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_get_count_group_for_contact(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data INT)
 READS SQL DATA
BEGIN ATOMIC
  DECLARE v_contact BIGINT DEFAULT NULL;
  SET v_contact = (SELECT eim_contact_id FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact);
  IF v_contact IS NULL THEN
    SET _result = 1;
  SET _result_str = 'Contact not found: ' || _uid_contact;
  ELSE
    SET _result_data = (SELECT COUNT(*) FROM eim_group_contact WHERE eim_contact_id = v_contact AND eim_group_id IN (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list));
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_get_list_group_in_cl(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, OUT _result INT, OUT _result_str VARCHAR(255))
 READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
  DECLARE cur CURSOR WITH RETURN FOR SELECT uid_group FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list ORDER BY eim_group_id;
  SET _result = 0;
  SET _result_str = '';
  OPEN cur;
END;

CREATE PROCEDURE sp_get_list_group_for_contact(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255))
 READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
  DECLARE v_contact BIGINT DEFAULT NULL;
  DECLARE cur CURSOR WITH RETURN FOR SELECT g.uid_group FROM eim_group g JOIN eim_group_contact gc ON gc.eim_group_id = g.eim_group_id JOIN eim_contact c ON c.eim_contact_id = gc.eim_contact_id WHERE g.eim_owner_id = _eim_owner_id AND g.uid_contact_list = _uid_contact_list AND c.uid_contact = _uid_contact ORDER BY g.eim_group_id;
  SET v_contact = (SELECT eim_contact_id FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact);
  IF v_contact IS NULL THEN
    SET _result = 1;
  SET _result_str = 'Contact not found: ' || _uid_contact;
  ELSE
    SET _result = 0;
  SET _result_str = '';
    OPEN cur;
  END IF;
END;

CREATE PROCEDURE sp_get_count_contact(IN _eim_owner_id BIGINT, OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data INT)
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = (SELECT COUNT(*) FROM eim_contact WHERE eim_owner_id = _eim_owner_id);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_get_list_contact(IN _eim_owner_id BIGINT, OUT _result INT, OUT _result_str VARCHAR(255))
 READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
  DECLARE cur CURSOR WITH RETURN FOR SELECT uid_contact FROM eim_contact WHERE eim_owner_id = _eim_owner_id ORDER BY eim_contact_id;
  SET _result = 0;
  SET _result_str = '';
  OPEN cur;
END;

CREATE PROCEDURE sp_get_count_contact_in_cl(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data INT)
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = (SELECT COUNT(DISTINCT eim_contact_id) FROM eim_group_contact WHERE eim_group_id IN (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list));
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_get_list_contact_in_cl(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, OUT _result INT, OUT _result_str VARCHAR(255))
 READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
  DECLARE cur CURSOR WITH RETURN FOR SELECT c.uid_contact FROM eim_contact c WHERE c.eim_owner_id = _eim_owner_id AND EXISTS (SELECT gc.eim_group_id FROM eim_group_contact gc JOIN eim_group g ON g.eim_group_id = gc.eim_group_id WHERE gc.eim_contact_id = c.eim_contact_id AND g.uid_contact_list = _uid_contact_list) ORDER BY c.eim_contact_id;
  SET _result = 0;
  SET _result_str = '';
  OPEN cur;
END;

CREATE PROCEDURE sp_get_count_contact_in_group(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data INT)
 READS SQL DATA
BEGIN ATOMIC
  DECLARE v_group BIGINT DEFAULT NULL;
  SET v_group = (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group = _uid_group);
  IF v_group IS NULL THEN
    SET _result = 2;
  SET _result_str = 'Group not found: ' || _uid_group;
  ELSE
    SET _result_data = (SELECT COUNT(*) FROM eim_group_contact WHERE eim_group_id = v_group);
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_get_list_contact_in_group(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255))
 READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
  DECLARE v_group BIGINT DEFAULT NULL;
  DECLARE cur CURSOR WITH RETURN FOR SELECT c.uid_contact FROM eim_contact c JOIN eim_group_contact gc ON gc.eim_contact_id = c.eim_contact_id JOIN eim_group g ON g.eim_group_id = gc.eim_group_id WHERE g.eim_owner_id = _eim_owner_id AND g.uid_contact_list = _uid_contact_list AND g.uid_group = _uid_group ORDER BY c.eim_contact_id;
  SET v_group = (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group = _uid_group);
  IF v_group IS NULL THEN
    SET _result = 2;
  SET _result_str = 'Group not found: ' || _uid_group;
  ELSE
    SET _result = 0;
  SET _result_str = '';
    OPEN cur;
  END IF;
END;

CREATE PROCEDURE sp_has_contact(IN _eim_owner_id BIGINT, IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data BOOLEAN)
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = EXISTS (SELECT eim_contact_id FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_has_contact_in_cl(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data BOOLEAN)
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = EXISTS (SELECT gc.eim_contact_id FROM eim_group_contact gc JOIN eim_group g ON g.eim_group_id = gc.eim_group_id JOIN eim_contact c ON c.eim_contact_id = gc.eim_contact_id WHERE g.eim_owner_id = _eim_owner_id AND g.uid_contact_list = _uid_contact_list AND c.uid_contact = _uid_contact);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_has_contact_in_group(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group VARCHAR(255), IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data BOOLEAN)
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = EXISTS (SELECT gc.eim_contact_id FROM eim_group_contact gc JOIN eim_group g ON g.eim_group_id = gc.eim_group_id JOIN eim_contact c ON c.eim_contact_id = gc.eim_contact_id WHERE g.eim_owner_id = _eim_owner_id AND g.uid_contact_list = _uid_contact_list AND g.uid_group = _uid_group AND c.uid_contact = _uid_contact);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_add_contact(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group VARCHAR(255), IN _uid_contact VARCHAR(255), IN _is_contact_list_update BOOLEAN, OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  DECLARE v_group BIGINT DEFAULT NULL;
  DECLARE v_contact BIGINT DEFAULT NULL;
  SET v_group = (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group = _uid_group);
  IF v_group IS NULL THEN
    SET _result = 2;
  SET _result_str = 'Group not found: ' || _uid_group;
  ELSE
    SET v_contact = (SELECT eim_contact_id FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact);
    IF v_contact IS NULL THEN
      INSERT INTO eim_contact (eim_owner_id, uid_contact) VALUES (_eim_owner_id, _uid_contact);
      SET v_contact = LAST_INSERT_ID();
    ELSE
      UPDATE eim_contact SET is_updated = TRUE WHERE eim_contact_id = v_contact;
    END IF;
    IF NOT EXISTS (SELECT eim_group_id FROM eim_group_contact WHERE eim_group_id = v_group AND eim_contact_id = v_contact) THEN
      INSERT INTO eim_group_contact (eim_group_id, eim_contact_id) VALUES (v_group, v_contact);
      SET _result = 0;
  SET _result_str = '';
    ELSEIF _is_contact_list_update THEN
      UPDATE eim_group_contact SET is_updated = TRUE WHERE eim_group_id = v_group AND eim_contact_id = v_contact;
      SET _result = 0;
  SET _result_str = '';
    ELSE
      SET _result = 3;
  SET _result_str = 'Contact exists in group: ' || _uid_contact;
    END IF;
  END IF;
END;

CREATE PROCEDURE sp_bind_contact(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group VARCHAR(255), IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  DECLARE v_group BIGINT DEFAULT NULL;
  DECLARE v_contact BIGINT DEFAULT NULL;
  SET v_group = (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group = _uid_group);
  SET v_contact = (SELECT eim_contact_id FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact);
  IF v_group IS NULL THEN
    SET _result = 2;
  SET _result_str = 'Group not found: ' || _uid_group;
  ELSEIF v_contact IS NULL THEN
    SET _result = 1;
  SET _result_str = 'Contact not found: ' || _uid_contact;
  ELSEIF EXISTS (SELECT eim_group_id FROM eim_group_contact WHERE eim_group_id = v_group AND eim_contact_id = v_contact) THEN
    SET _result = 3;
  SET _result_str = 'Contact exists in group: ' || _uid_contact;
  ELSE
    INSERT INTO eim_group_contact (eim_group_id, eim_contact_id) VALUES (v_group, v_contact);
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_unbind_contact(IN _eim_owner_id BIGINT, IN _uid_contact_list INT, IN _uid_group VARCHAR(255), IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  DECLARE v_count INT DEFAULT 0;
  DECLARE v_group BIGINT DEFAULT NULL;
  DECLARE v_contact BIGINT DEFAULT NULL;
  SET v_group = (SELECT eim_group_id FROM eim_group WHERE eim_owner_id = _eim_owner_id AND uid_contact_list = _uid_contact_list AND uid_group = _uid_group);
  SET v_contact = (SELECT eim_contact_id FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact);
  IF v_group IS NULL THEN
    SET _result = 2;
  SET _result_str = 'Group not found: ' || _uid_group;
  ELSEIF v_contact IS NULL THEN
    SET _result = 1;
  SET _result_str = 'Contact not found: ' || _uid_contact;
  ELSE
    DELETE FROM eim_group_contact WHERE eim_group_id = v_group AND eim_contact_id = v_contact;
    GET DIAGNOSTICS v_count = ROW_COUNT;
    IF v_count = 0 THEN
      SET _result = 5;
  SET _result_str = 'Contact is not in group: ' || _uid_contact;
    ELSE
      SET _result = 0;
  SET _result_str = '';
    END IF;
  END IF;
END;

CREATE PROCEDURE sp_get_stored_contact(IN _eim_owner_id BIGINT, IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data VARCHAR(255))
 READS SQL DATA
BEGIN ATOMIC
  SET _result_data = COALESCE((SELECT MIN(uid_contact) FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND LOWER(uid_contact) = LOWER(_uid_contact)), _uid_contact);
  SET _result = 0;
  SET _result_str = '';
END;

CREATE PROCEDURE sp_update_contact_status(IN _eim_owner_id BIGINT, IN _uid_contact VARCHAR(255), IN _status INT, IN _status_message VARCHAR(255), IN _time_login TIMESTAMP, IN _time_status TIMESTAMP, IN _time_idle TIMESTAMP, OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  DECLARE v_count INT DEFAULT 0;
  UPDATE eim_contact SET status = _status, status_message = _status_message, time_login = _time_login, time_status = _time_status, time_idle = _time_idle WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact;
  GET DIAGNOSTICS v_count = ROW_COUNT;
  IF v_count = 0 THEN
    SET _result = 1;
  SET _result_str = 'Contact not found: ' || _uid_contact;
  ELSE
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_update_contact_picture(IN _eim_owner_id BIGINT, IN _uid_contact VARCHAR(255), IN _picture_state VARCHAR(32), IN _picture_checksum VARCHAR(255), IN _picture_url VARCHAR(1024), OUT _result INT, OUT _result_str VARCHAR(255))
 MODIFIES SQL DATA
BEGIN ATOMIC
  DECLARE v_count INT DEFAULT 0;
  UPDATE eim_contact SET picture_state = _picture_state, picture_checksum = _picture_checksum, picture_url = _picture_url WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact;
  GET DIAGNOSTICS v_count = ROW_COUNT;
  IF v_count = 0 THEN
    SET _result = 1;
  SET _result_str = 'Contact not found: ' || _uid_contact;
  ELSE
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_get_contact_status_state(IN _eim_owner_id BIGINT, IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data INT)
 READS SQL DATA
BEGIN ATOMIC
  DECLARE v_contact BIGINT DEFAULT NULL;
  SET v_contact = (SELECT eim_contact_id FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact);
  IF v_contact IS NULL THEN
    SET _result = 1;
  SET _result_str = 'Contact not found: ' || _uid_contact;
  ELSE
    SET _result_data = (SELECT status FROM eim_contact WHERE eim_contact_id = v_contact);
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_get_contact_status_message(IN _eim_owner_id BIGINT, IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data VARCHAR(255))
 READS SQL DATA
BEGIN ATOMIC
  DECLARE v_contact BIGINT DEFAULT NULL;
  SET v_contact = (SELECT eim_contact_id FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact);
  IF v_contact IS NULL THEN
    SET _result = 1;
  SET _result_str = 'Contact not found: ' || _uid_contact;
  ELSE
    SET _result_data = (SELECT status_message FROM eim_contact WHERE eim_contact_id = v_contact);
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_get_contact_timestamp(IN _eim_owner_id BIGINT, IN _uid_contact VARCHAR(255), IN _type_time INT, OUT _result INT, OUT _result_str VARCHAR(255), OUT _result_data TIMESTAMP)
 READS SQL DATA
BEGIN ATOMIC
  DECLARE v_contact BIGINT DEFAULT NULL;
  SET v_contact = (SELECT eim_contact_id FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact);
  IF v_contact IS NULL THEN
    SET _result = 1;
  SET _result_str = 'Contact not found: ' || _uid_contact;
  ELSE
    SET _result_data = (SELECT CASE _type_time WHEN 1 THEN time_login WHEN 2 THEN time_status ELSE time_idle END FROM eim_contact WHERE eim_contact_id = v_contact);
    SET _result = 0;
  SET _result_str = '';
  END IF;
END;

CREATE PROCEDURE sp_get_contact_status(IN _eim_owner_id BIGINT, IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255))
 READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
  DECLARE v_contact BIGINT DEFAULT NULL;
  DECLARE cur CURSOR WITH RETURN FOR SELECT status, status_message, time_login, time_status, time_idle FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact;
  SET v_contact = (SELECT eim_contact_id FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact);
  IF v_contact IS NULL THEN
    SET _result = 1;
  SET _result_str = 'Contact not found: ' || _uid_contact;
  ELSE
    SET _result = 0;
  SET _result_str = '';
    OPEN cur;
  END IF;
END;

CREATE PROCEDURE sp_get_contact_picture(IN _eim_owner_id BIGINT, IN _uid_contact VARCHAR(255), OUT _result INT, OUT _result_str VARCHAR(255))
 READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
  DECLARE v_contact BIGINT DEFAULT NULL;
  DECLARE cur CURSOR WITH RETURN FOR SELECT picture_state, picture_checksum, picture_url FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact;
  SET v_contact = (SELECT eim_contact_id FROM eim_contact WHERE eim_owner_id = _eim_owner_id AND uid_contact = _uid_contact);
  IF v_contact IS NULL THEN
    SET _result = 1;
  SET _result_str = 'Contact not found: ' || _uid_contact;
  ELSE
    SET _result = 0;
  SET _result_str = '';
    OPEN cur;
  END IF;
END;
