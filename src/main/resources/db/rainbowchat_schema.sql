-- RainbowChat server schema (MariaDB, InnoDB, utf8mb4); loaded by scripts/db-setup.sh into a fresh database.

CREATE TABLE missu_users (
  user_uid INT NOT NULL AUTO_INCREMENT,
  user_mail VARCHAR(100) NULL,
  nickname VARCHAR(100) NULL,
  user_psw VARCHAR(100) NULL,
  user_sex VARCHAR(2) NULL,
  register_ip VARCHAR(50) NULL,
  user_regieon VARCHAR(100) NULL,
  register_time DATETIME NULL,
  user_phone VARCHAR(30) NULL,
  user_desc VARCHAR(1000) NULL,
  what_s_up VARCHAR(500) NULL,
  user_avatar_file_name VARCHAR(255) NULL,
  verification_code VARCHAR(20) NULL,
  verification_time DATETIME NULL,
  user_status INT NOT NULL DEFAULT 1,
  latest_login_time DATETIME NULL,
  latest_login_time2 BIGINT NULL,
  latest_login_ip VARCHAR(50) NULL,
  ios_device_token VARCHAR(200) NULL,
  is_online INT NOT NULL DEFAULT 0,
  max_friend INT NOT NULL DEFAULT 500,
  user_type VARCHAR(10) NOT NULL DEFAULT '0',
  user_level INT NOT NULL DEFAULT 0,
  PRIMARY KEY (user_uid),
  KEY idx_users_mail (user_mail),
  KEY idx_users_phone (user_phone),
  KEY idx_users_token (ios_device_token)
) ENGINE=InnoDB AUTO_INCREMENT=400000 DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_roster (
  user_uid INT NOT NULL,
  friend_user_uid INT NOT NULL,
  add_time DATETIME NULL,
  PRIMARY KEY (user_uid, friend_user_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_friendreq (
  user_uid INT NOT NULL,
  be_user_uid INT NOT NULL,
  be_desc VARCHAR(500) NULL,
  bt_ip VARCHAR(100) NULL,
  be_time DATETIME NULL,
  be_timestamp VARCHAR(20) NULL,
  PRIMARY KEY (user_uid, be_user_uid),
  KEY idx_friendreq_be (be_user_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_offline_history (
  history_id BIGINT NOT NULL AUTO_INCREMENT,
  user_uid INT NOT NULL,
  friend_user_uid INT NOT NULL,
  chat_type INT NOT NULL DEFAULT 0,
  history_type VARCHAR(10) NULL,
  history_content TEXT NULL,
  history_content2 VARCHAR(100) NULL,
  history_time2 VARCHAR(20) NULL,
  history_time DATETIME NULL,
  group_id VARCHAR(50) NULL,
  diabled INT NOT NULL DEFAULT 0,
  get_time DATETIME NULL,
  PRIMARY KEY (history_id),
  KEY idx_offline_friend (friend_user_uid, diabled),
  KEY idx_offline_fp (history_content2),
  KEY idx_offline_group (group_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_users_binary (
  resource_id INT NOT NULL AUTO_INCREMENT,
  user_uid INT NOT NULL,
  res_type INT NOT NULL DEFAULT 0,
  res_file_name VARCHAR(255) NULL,
  res_human_size VARCHAR(30) NULL,
  res_size BIGINT NULL,
  view_count INT NOT NULL DEFAULT 0,
  create_time DATETIME NULL,
  PRIMARY KEY (resource_id),
  KEY idx_binary_user (user_uid, res_type),
  KEY idx_binary_file (res_file_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_big_files (
  file_id INT NOT NULL AUTO_INCREMENT,
  res_md5 CHAR(32) NOT NULL,
  res_type VARCHAR(10) NULL,
  res_file_name VARCHAR(255) NULL,
  res_human_size VARCHAR(30) NULL,
  res_size BIGINT NULL,
  create_time DATETIME NULL,
  create_user_uid VARCHAR(50) NULL,
  update_time DATETIME NULL,
  update_user_id VARCHAR(50) NULL,
  file_status INT NOT NULL DEFAULT 0,
  PRIMARY KEY (file_id),
  UNIQUE KEY uk_big_files_md5 (res_md5)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_oprlog (
  opr_id BIGINT NOT NULL AUTO_INCREMENT,
  user_uid VARCHAR(100) NULL,
  opr_type VARCHAR(10) NULL,
  opr_desc VARCHAR(500) NULL,
  opr_content TEXT NULL,
  opr_bz VARCHAR(500) NULL,
  opr_time DATETIME NULL,
  PRIMARY KEY (opr_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_other_alarms (
  alarm_id BIGINT NOT NULL AUTO_INCREMENT,
  user_uid INT NOT NULL,
  alarm_type VARCHAR(10) NULL,
  alarm_title VARCHAR(200) NULL,
  alarm_msg_content TEXT NULL,
  alarm_time DATETIME NULL,
  PRIMARY KEY (alarm_id),
  KEY idx_alarms_user (user_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_user_msgs_collect (
  collect_id BIGINT NOT NULL AUTO_INCREMENT,
  src_uid VARCHAR(50) NULL,
  dest_uid VARCHAR(50) NULL,
  chat_type INT NULL,
  msg_type VARCHAR(10) NULL,
  msg_content TEXT NULL,
  online_count INT NULL,
  msg_time DATETIME NULL,
  PRIMARY KEY (collect_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE group_base (
  g_id VARCHAR(50) NOT NULL,
  g_status INT NOT NULL DEFAULT 1,
  g_name VARCHAR(100) NULL,
  g_owner_user_uid INT NULL,
  create_user_uid INT NULL,
  create_time DATETIME NULL,
  g_notice TEXT NULL,
  g_notice_updatetime DATETIME NULL,
  g_notice_updateuid INT NULL,
  max_member_count INT NOT NULL DEFAULT 500,
  g_member_count INT NOT NULL DEFAULT 0,
  avatar_include_cnt INT NOT NULL DEFAULT 0,
  del_user_uid INT NULL,
  del_time DATETIME NULL,
  PRIMARY KEY (g_id),
  KEY idx_group_owner (g_owner_user_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE group_members (
  g_id VARCHAR(50) NOT NULL,
  user_uid INT NOT NULL,
  nickname_ingroup VARCHAR(100) NULL,
  join_time DATETIME NULL,
  be_invite_user_id INT NULL,
  be_owner_time DATETIME NULL,
  PRIMARY KEY (g_id, user_uid),
  KEY idx_group_members_user (user_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- group_base.g_member_count follows the group's members
CREATE TRIGGER group_members_count_ins AFTER INSERT ON group_members FOR EACH ROW
  UPDATE group_base SET g_member_count=g_member_count+1 WHERE g_id=NEW.g_id;
CREATE TRIGGER group_members_count_del AFTER DELETE ON group_members FOR EACH ROW
  UPDATE group_base SET g_member_count=g_member_count-1 WHERE g_id=OLD.g_id;

CREATE TABLE missu_gifts (
  gift_ident VARCHAR(50) NOT NULL,
  gift_name VARCHAR(100) NULL,
  price INT NOT NULL DEFAULT 0,
  res_drawable_id VARCHAR(100) NULL,
  res_dialogue VARCHAR(500) NULL,
  is_valid INT NOT NULL DEFAULT 1,
  PRIMARY KEY (gift_ident)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_gifts_consume (
  consume_id VARCHAR(50) NOT NULL,
  user_uid INT NOT NULL,
  mis_user_uid INT NOT NULL,
  gift_ident VARCHAR(50) NOT NULL,
  amount INT NOT NULL DEFAULT 0,
  consume_time2 BIGINT NULL,
  consume_time DATETIME NULL,
  PRIMARY KEY (consume_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_gifts_mine (
  my_gift_rec_id INT NOT NULL AUTO_INCREMENT,
  user_uid INT NOT NULL,
  from_user_uid INT NULL,
  get_time2 BIGINT NULL,
  src_consume_id VARCHAR(50) NULL,
  gift_ident VARCHAR(50) NOT NULL,
  get_time DATETIME NULL,
  PRIMARY KEY (my_gift_rec_id),
  KEY idx_gifts_mine_user (user_uid, gift_ident)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_gifts_to_jifen (
  rec_id VARCHAR(50) NOT NULL,
  user_uid INT NOT NULL,
  jifen_amount INT NOT NULL DEFAULT 0,
  charge_time2 BIGINT NULL,
  charge_time DATETIME NULL,
  PRIMARY KEY (rec_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE missu_gifts_to_jifendetail (
  detail_id INT NOT NULL AUTO_INCREMENT,
  rec_id VARCHAR(50) NOT NULL,
  from_user_uid INT NULL,
  gift_ident VARCHAR(50) NULL,
  jifen_amount INT NOT NULL DEFAULT 0,
  get_time DATETIME NULL,
  get_time2 BIGINT NULL,
  PRIMARY KEY (detail_id),
  KEY idx_jifendetail_rec (rec_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE token_user_token (
  user_uid INT NOT NULL,
  current_token_count INT NOT NULL DEFAULT 0,
  PRIMARY KEY (user_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE token_rechange_history (
  record_id INT NOT NULL AUTO_INCREMENT,
  user_uid INT NOT NULL,
  history_date DATE NULL,
  pay_type VARCHAR(10) NULL,
  history_currency VARCHAR(10) NULL,
  history_amount DECIMAL(12,2) NULL,
  history_token INT NULL,
  pay_key VARCHAR(64) NULL,
  appender VARCHAR(255) NULL,
  create_time DATETIME NULL,
  PRIMARY KEY (record_id),
  KEY idx_rechange_user (user_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sales_country (
  country_id VARCHAR(10) NOT NULL,
  country_name VARCHAR(100) NOT NULL,
  is_valid INT NOT NULL DEFAULT 1,
  PRIMARY KEY (country_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE base_devices (
  device_id VARCHAR(32) NOT NULL,
  device_name VARCHAR(200) NULL,
  device_short_name VARCHAR(100) NULL,
  for_sex VARCHAR(2) NULL,
  reference_price DECIMAL(12,2) NULL,
  sale_price DECIMAL(12,2) NULL,
  sale_currency_type VARCHAR(10) NULL,
  device_basic_info TEXT NULL,
  device_sale_info TEXT NULL,
  device_detail_url VARCHAR(500) NULL,
  device_desc TEXT NULL,
  is_valid INT NOT NULL DEFAULT 1,
  PRIMARY KEY (device_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE device_colors (
  color_id VARCHAR(32) NOT NULL,
  color_desc VARCHAR(100) NULL,
  device_id VARCHAR(32) NOT NULL,
  PRIMARY KEY (color_id),
  KEY idx_colors_device (device_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE device_pics (
  pic_id VARCHAR(32) NOT NULL,
  pic_desc VARCHAR(200) NULL,
  pic_path VARCHAR(255) NOT NULL,
  color_id VARCHAR(32) NOT NULL,
  PRIMARY KEY (pic_id),
  KEY idx_pics_color (color_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE device_featured (
  featured_id INT NOT NULL AUTO_INCREMENT,
  device_id VARCHAR(32) NOT NULL,
  pic_path VARCHAR(255) NOT NULL,
  pic_desc VARCHAR(200) NULL,
  valid INT NOT NULL DEFAULT 1,
  PRIMARY KEY (featured_id),
  KEY idx_featured_device (device_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE device_evaluate (
  eva_id INT NOT NULL AUTO_INCREMENT,
  device_id VARCHAR(32) NOT NULL,
  for_user_uid INT NULL,
  so_detail_id VARCHAR(50) NULL,
  eva_content TEXT NULL,
  eva_score DECIMAL(3,1) NULL,
  eva_time DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (eva_id),
  KEY idx_evaluate_device (device_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sales_so (
  order_id VARCHAR(64) NOT NULL,
  order_type VARCHAR(10) NULL,
  for_user_uid INT NULL,
  order_date DATE NULL,
  order_status INT NOT NULL DEFAULT 0,
  pay_type VARCHAR(10) NULL,
  order_currency VARCHAR(10) NULL,
  order_amount DECIMAL(12,2) NULL,
  transfer_id VARCHAR(64) NULL,
  fare_amount DECIMAL(12,2) NULL,
  order_total DECIMAL(12,2) NULL,
  pay_time DATETIME NULL,
  pay_key VARCHAR(64) NULL,
  appender VARCHAR(255) NULL,
  sign VARCHAR(20) NULL,
  create_time DATETIME NULL,
  PRIMARY KEY (order_id),
  KEY idx_so_user (for_user_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sales_so_detail (
  so_detail_id VARCHAR(50) NOT NULL,
  order_id VARCHAR(64) NOT NULL,
  device_id VARCHAR(32) NULL,
  color_id VARCHAR(32) NULL,
  purchase_quantity INT NULL,
  purchase_price DECIMAL(12,2) NULL,
  purchase_amount DECIMAL(12,2) NULL,
  is_evaluate INT NOT NULL DEFAULT 0,
  appender VARCHAR(255) NULL,
  PRIMARY KEY (so_detail_id),
  KEY idx_so_detail_order (order_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sales_so_consignee_info (
  order_id VARCHAR(64) NOT NULL,
  consignee_surname VARCHAR(100) NULL,
  consignee_name VARCHAR(100) NULL,
  country_of_consignee VARCHAR(10) NULL,
  city_of_consignee VARCHAR(100) NULL,
  addr_of_consignee VARCHAR(500) NULL,
  code_of_consignee VARCHAR(20) NULL,
  mail_of_consignee VARCHAR(100) NULL,
  phone_of_consignee VARCHAR(30) NULL,
  appender VARCHAR(255) NULL,
  PRIMARY KEY (order_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE esys_conf (
  conf_id VARCHAR(50) NOT NULL,
  conf_val VARCHAR(200) NULL,
  default_val VARCHAR(200) NULL,
  bz VARCHAR(500) NULL,
  gen_time DATETIME NULL,
  other1 VARCHAR(200) NULL,
  other2 VARCHAR(200) NULL,
  other3 VARCHAR(200) NULL,
  PRIMARY KEY (conf_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE esys_sn (
  sn_key VARCHAR(100) NOT NULL,
  sn_value BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (sn_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO missu_gifts (gift_ident, gift_name, price, res_drawable_id, res_dialogue, is_valid) VALUES
  ('g_rose', 'Rose', 10, 'chatting_gift_rose', 'A rose for you', 1),
  ('g_cake', 'Cake', 50, 'chatting_gift_cake', 'Have a sweet day', 1),
  ('g_car', 'Sports car', 500, 'chatting_gift_car', 'Let us go for a ride', 1),
  ('g_old', 'Retired gift', 5, 'chatting_gift_old', 'No longer offered', 0);

INSERT INTO sales_country (country_id, country_name, is_valid) VALUES
  ('1', 'United States', 1),
  ('2', 'China', 1),
  ('3', 'United Kingdom', 1);

INSERT INTO base_devices (device_id, device_name, device_short_name, for_sex, reference_price, sale_price, sale_currency_type, device_basic_info, device_sale_info, device_detail_url, device_desc, is_valid) VALUES
  ('d1', 'Smart Bracelet One', 'Bracelet', '0', 59.00, 49.00, '0', 'Heart rate, steps, sleep', 'Free shipping', 'http://localhost/rainbowchat_pro/temp_for_mall/d1.html', 'A light bracelet', 1),
  ('d2', 'Smart Watch Two', 'Watch', '1', 199.00, 179.00, '0', 'GPS, heart rate, notifications', '1 year warranty', 'http://localhost/rainbowchat_pro/temp_for_mall/d2.html', 'A watch for every day', 1),
  ('d3', 'Old Pager', 'Pager', '1', 9.00, 9.00, '0', 'Beeps', 'Sold out', '', 'No longer sold', 0);

INSERT INTO device_colors (color_id, color_desc, device_id) VALUES
  ('c1', 'Black', 'd1'),
  ('c2', 'Pink', 'd1'),
  ('c3', 'Silver', 'd2');

INSERT INTO device_pics (pic_id, pic_desc, pic_path, color_id) VALUES
  ('p1', 'Bracelet black front', 'pics/d1.jpg', 'c1'),
  ('p2', 'Bracelet black side', 'pics/d1_side.jpg', 'c1'),
  ('p3', 'Bracelet pink front', 'pics/d1_pink.jpg', 'c2'),
  ('p4', 'Watch silver front', 'pics/d2.jpg', 'c3');

INSERT INTO device_featured (device_id, pic_path, pic_desc, valid) VALUES
  ('d1', 'pics/d1_featured.jpg', 'Smart Bracelet One', 1),
  ('d2', 'pics/d2_featured.jpg', 'Smart Watch Two', 1);

INSERT INTO esys_conf (conf_id, conf_val, default_val, bz, gen_time, other1, other2, other3) VALUES
  ('sales_so_order_id', 'AUTO', '', 'Order number: AUTO generates it; other1 0 = SNHelper serial, 1 = ONHelper date-based', NOW(), '1', NULL, NULL);
