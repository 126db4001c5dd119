-- Staging test data for PostgreSQL and H2: two extracts of company C1 (parent P1), extract 1 grouped by
-- AUTHORITY, extract 2 by AUTHORITY_TYPE, one US region each (state CA), and one successful source batch 1
-- (standard content provider SDP, custom provider C1). Every ...nkey is KeyUtils.generateNKey(of its key).
-- A run of either extract writes rows into every STG table its grouping rule fills.

INSERT INTO cfg_extract (extract_id, name, company_key, created_by, last_update_date, last_updated_by,
  content_begin_date, grouping_rule, treatment_mapping_method, include_invoice_desc, include_stores,
  include_locations, include_ranges, include_postal4, include_postal, include_city, include_county,
  include_district, include_province, include_state) VALUES
(1, 'Acme US by authority', 'C1', 'tester', TIMESTAMP '2020-06-01 00:00:00', 'tester', TIMESTAMP '2020-01-01 00:00:00',
  'AUTHORITY', NULL, FALSE, TRUE, TRUE, FALSE, FALSE, FALSE, TRUE, FALSE, FALSE, FALSE, TRUE),
(2, 'Acme US by authority type', 'C1', 'tester', TIMESTAMP '2020-06-01 00:00:00', 'tester', TIMESTAMP '2020-01-01 00:00:00',
  'AUTHORITY_TYPE', 'productCategoryKey', TRUE, TRUE, TRUE, FALSE, FALSE, FALSE, TRUE, FALSE, FALSE, FALSE, TRUE);
INSERT INTO cfg_region (extract_region_id, extract_id, country, display_name_default, last_update_date) VALUES
(11, 1, 'UNITED STATES', 'Sales Tax', TIMESTAMP '2020-06-01 00:00:00'),
(21, 2, 'UNITED STATES', 'Sales Tax', TIMESTAMP '2020-06-01 00:00:00');
INSERT INTO cfg_region_state (extract_region_id, state, last_update_date) VALUES
(11, 'CA', TIMESTAMP '2020-06-01 00:00:00'), (21, 'CA', TIMESTAMP '2020-06-01 00:00:00');
INSERT INTO cfg_region_auth_type (extract_region_id, authority_type, last_update_date) VALUES
(11, 'State Sales/Use', TIMESTAMP '2020-06-01 00:00:00'), (11, 'City Sales/Use', TIMESTAMP '2020-06-01 00:00:00'),
(21, 'State Sales/Use', TIMESTAMP '2020-06-01 00:00:00'), (21, 'City Sales/Use', TIMESTAMP '2020-06-01 00:00:00');
INSERT INTO cfg_region_tax_type (extract_region_id, tax_type, last_update_date) VALUES
(11, 'ST', TIMESTAMP '2020-06-01 00:00:00'), (21, 'ST', TIMESTAMP '2020-06-01 00:00:00');
INSERT INTO cfg_element_value (extract_region_id, element, element_value, last_update_date) VALUES
(11, 'LINE.TAX_CODE', 'T1', TIMESTAMP '2020-06-01 00:00:00'), (21, 'LINE.TAX_CODE', 'T1', TIMESTAMP '2020-06-01 00:00:00');
INSERT INTO cfg_store_company (extract_id, company_key, last_update_date) VALUES
(1, 'C1', TIMESTAMP '2020-06-01 00:00:00'), (2, 'C1', TIMESTAMP '2020-06-01 00:00:00');
INSERT INTO cfg_prod_map_group (extract_id, company_key, name, last_update_date) VALUES
(1, 'C1', 'Default', TIMESTAMP '2020-06-01 00:00:00'), (2, 'C1', 'Default', TIMESTAMP '2020-06-01 00:00:00');

INSERT INTO src_batch (batch_id, status) VALUES (1, 'COMPLETE');
INSERT INTO src_company (batch_id, company_key, companynkey, name, parent_company_key, us_custom_data_provider_key,
  us_content_provider_key) VALUES
(1, 'C1', -6087145129685275069, 'Acme Retail', 'P1', 'C1', 'SDP'),
(1, 'P1', -294168007269697896, 'Acme Holdings', NULL, NULL, NULL),
(1, 'SDP', 6293447674603980163, 'Standard Content', NULL, NULL, NULL);
INSERT INTO src_store (batch_id, store_key, storenkey, company_key, companynkey, name, active, country, state, city,
  postal, creation_date, last_update_date) VALUES
(1, 'C1:S1', -197268399522107536, 'C1', -6087145129685275069, 'Store One', TRUE, 'US', 'CA', 'Los Angeles', '90001',
  TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00'),
(1, 'C1:S2', -5397182250854604189, 'C1', -6087145129685275069, 'Store Two', TRUE, 'US', 'NY', 'New York', '10001',
  TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00');
INSERT INTO src_jurisdiction (batch_id) VALUES (1), (1), (1);
INSERT INTO src_jurisdiction_location (batch_id, jurisdiction_location_key, jurisdiction_locationnkey, company_key,
  companynkey, jurisdictionnkey, country_name, country2char, country3char, state_name, state2char, city_name,
  default_flag, tax_parent_jur_loc_key, creation_date, last_update_date) VALUES
(1, 'SDP:US', -4737196755727382028, 'SDP', 6293447674603980163, 712512402130550530, 'UNITED STATES', 'US', 'USA', NULL, NULL, NULL,
  TRUE, NULL, TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00'),
(1, 'SDP:US:CA', -8228675454685063114, 'SDP', 6293447674603980163, 3755439546432192013, 'UNITED STATES', 'US', 'USA', 'CALIFORNIA', 'CA',
  NULL, TRUE, NULL, TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00'),
(1, 'SDP:US:CA:LOS ANGELES', -4310889932109188458, 'SDP', 6293447674603980163, -3224655332636483477, 'UNITED STATES', 'US', 'USA',
  'CALIFORNIA', 'CA', 'LOS ANGELES', TRUE, 'SDP:Country:UNITED STATES:State:CALIFORNIA:',
  TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00');
INSERT INTO src_authority (batch_id, authority_key, authoritynkey, name, invoice_description, company_key, companynkey,
  product_group, admin_zone_level, effective_zone_level, authority_type, is_template, is_custom_authority,
  content_type, creation_date, last_update_date) VALUES
(1, 'SDP:A:CA', -4376851056529254067, 'CALIFORNIA', 'CA State Tax', 'SDP', 6293447674603980163, 'General', 'STATE', 'STATE',
  'State Sales/Use', FALSE, FALSE, 'US', TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00'),
(1, 'SDP:A:LA', 9077212917237599759, 'LOS ANGELES', 'LA City Tax', 'SDP', 6293447674603980163, 'General', 'CITY', 'CITY',
  'City Sales/Use', FALSE, FALSE, 'US', TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00');
INSERT INTO src_jurisdiction_authority (batch_id, jurisdiction_authoritynkey, jurisdictionnkey, authority_key,
  authoritynkey, position_in_key, zone_level, creation_date, last_update_date) VALUES
(1, -5537177720270346369, 3755439546432192013, 'SDP:A:CA', -4376851056529254067, 1, 1, TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00'),
(1, -2926127913216990747, -3224655332636483477, 'SDP:A:CA', -4376851056529254067, 1, 1, TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00'),
(1, 4669857063439626985, -3224655332636483477, 'SDP:A:LA', 9077212917237599759, 2, 5, TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00');
INSERT INTO src_jurisdiction_admin_authority (batch_id, jurisdiction_admin_authority_key,
  jurisdiction_admin_authoritynkey, jurisdiction_key, jurisdictionnkey, admin_authority_key, admin_authoritynkey,
  admin_order, admin_level, creation_date, last_update_date) VALUES
(1, 'J:CA:SDP:A:CA', -5537177720270346369, 'J:CA', 3755439546432192013, 'SDP:A:CA', -4376851056529254067, 1, 1,
  TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00'),
(1, 'J:LA:SDP:A:CA', -2926127913216990747, 'J:LA', -3224655332636483477, 'SDP:A:CA', -4376851056529254067, 1, 1,
  TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00');
INSERT INTO src_authority_option (batch_id, authority_option_key, authority_key, company_key, option_name, option_value,
  start_date) VALUES
(1, 'SDP:A:CA:TOJ', 'SDP:A:CA', 'SDP', 'TOJ', 'N', TIMESTAMP '2019-01-01 00:00:00');
INSERT INTO src_establishment (batch_id, establishment_key, tax_parent_jur_loc_key, company_key, is_established, tax_type,
  start_date) VALUES
(1, 'C1:EST:CA', 'SDP:Country:UNITED STATES:State:CALIFORNIA:', 'C1', TRUE, 'ST', TIMESTAMP '2019-01-01 00:00:00');
INSERT INTO src_prod_map_group (batch_id, product_map_group_key, company_key, name) VALUES (1, 'C1:Default', 'C1', 'Default');
INSERT INTO src_product_category (batch_id, product_category_key, name, description) VALUES
(1, 'SDP:General:Categories:Clothing', 'Clothing', 'Clothing and shoes'),
(1, 'SDP:General:Categories:Food', 'Food', 'Groceries');
INSERT INTO src_product (batch_id, product_key, productnkey, product_map_group_key, product_map_groupnkey, company_key,
  companynkey, source_product_code, product_category_key, product_categorynkey, product_group_name, start_date,
  creation_date, last_update_date) VALUES
(1, 'C1:Default:SHIRT', -3531363955568876748, 'C1:Default', 4601476514793925127, 'C1', -6087145129685275069, 'SHIRT',
  'SDP:General:Categories:Clothing', 5657775688434550030, 'General', TIMESTAMP '2019-01-01 00:00:00',
  TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00'),
(1, 'C1:Default:BREAD', -7432389014261863376, 'C1:Default', 4601476514793925127, 'C1', -6087145129685275069, 'BREAD',
  'SDP:General:Categories:Food', 3051786034700560582, 'General', TIMESTAMP '2019-01-01 00:00:00',
  TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00');
INSERT INTO src_rule (batch_id, rule_key, companynkey, authority_key, authoritynkey, is_local, tax_type,
  product_category_key, rule_order, code, rate_code, calculation_method, invoice_description, exempt, no_tax, start_date,
  creation_date, last_update_date) VALUES
(1, 'SDP:R:CA:1', 6293447674603980163, 'SDP:A:CA', -4376851056529254067, FALSE, 'ST', 'SDP:General:Categories', 1, 'T1', 'STATE',
  'STANDARD', 'CA Sales Tax', FALSE, FALSE, TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00',
  TIMESTAMP '2019-01-01 00:00:00'),
(1, 'SDP:R:LA:1', 6293447674603980163, 'SDP:A:LA', 9077212917237599759, FALSE, 'ST', 'SDP:General:Categories', 1, NULL, 'CITY',
  'STANDARD', NULL, FALSE, FALSE, TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00',
  TIMESTAMP '2019-01-01 00:00:00');
INSERT INTO src_rate (batch_id, rate_key, ratenkey, company_key, companynkey, authority_key, authoritynkey, is_local,
  rate_code, rate, split_type, split_amount_type, start_date, creation_date, last_update_date) VALUES
(1, 'SDP:RT:CA:STATE', 5710456885538175312, 'SDP', 6293447674603980163, 'SDP:A:CA', -4376851056529254067, FALSE, 'STATE', 0.0625,
  NULL, NULL, TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00'),
(1, 'SDP:RT:LA:CITY', 3658670317825169227, 'SDP', 6293447674603980163, 'SDP:A:LA', 9077212917237599759, FALSE, 'CITY', NULL,
  'G', 'R', TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00', TIMESTAMP '2019-01-01 00:00:00');
INSERT INTO src_rate_tier (batch_id, rate_tier_key, rate_tiernkey, rate_key, ratenkey, amount_low, amount_high, rate) VALUES
(1, 'SDP:RT:LA:CITY:0', 1717694956103726158, 'SDP:RT:LA:CITY', 3658670317825169227, 0, 1000, 0.01),
(1, 'SDP:RT:LA:CITY:1000.01', 5773323968613379196, 'SDP:RT:LA:CITY', 3658670317825169227, 1000.01, 5000, 0.005);
INSERT INTO src_product_exempt (batch_id, product_exempt_key, product_category_key, tax_parent_jur_loc_key,
  authority_key, exempt, override_locals, start_date) VALUES
(1, 'SDP:PE:LA:FOOD', 'SDP:General:Categories:Food', 'SDP:Country:UNITED STATES:State:CALIFORNIA:', 'SDP:A:LA', TRUE,
  FALSE, TIMESTAMP '2019-01-01 00:00:00');
