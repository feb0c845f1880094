-- ZENTEREL FRAMEWORK - MariaDB schema (apm, apm data, scheduler)
-- mariadb -h 127.0.0.1 -u root test < src/main/sql/zenterel.mariadb.sql

-- APM records : error and time warning (core/WatchDataBase.setDatabasePerformance)
create table if not exists zenterel_apm (
	apm_key varchar(30) not null,
	apm_server varchar(30),
	apm_type varchar(30),
	apm_time datetime,
	apm_url varchar(1000),
	apm_program varchar(1000),
	apm_domethod varchar(300),
	apm_use_ip varchar(20),
	apm_elapsed int,
	apm_query_key varchar(500),
	apm_query_name varchar(500),
	apm_query_params text,
	apm_query text,
	apm_msg text,
	apm_class text,
	apm_file text,
	apm_content text,
	apm_map text,
	primary key (apm_key)
) default charset=utf8mb4;

-- APM performance samples : d1 service name, d2 epoch ms, d8 port (watch/ZenteRelCollector)
create table if not exists zenterel_apm_data (
	d1 varchar(100),
	d2 bigint,
	d3 varchar(50),
	d4 varchar(50),
	d5 varchar(50),
	d6 varchar(50),
	d7 varchar(50),
	d8 varchar(50),
	d9 varchar(50),
	d10 varchar(50),
	d11 varchar(50),
	d12 varchar(50),
	d13 varchar(50),
	d14 varchar(50),
	d15 varchar(50),
	d16 varchar(50),
	d17 varchar(50),
	d18 varchar(50),
	d19 varchar(50),
	d20 varchar(50),
	d21 varchar(50),
	d22 varchar(50),
	d23 varchar(50),
	d24 varchar(50),
	d25 varchar(50),
	d26 varchar(50),
	d27 varchar(50),
	d28 varchar(50),
	d29 varchar(50),
	d30 varchar(50),
	d31 varchar(50),
	d32 varchar(50),
	d33 varchar(50),
	d34 varchar(50),
	d35 varchar(50),
	d36 varchar(50),
	d37 varchar(50),
	d38 varchar(50),
	d39 varchar(50),
	d40 varchar(50)
) default charset=utf8mb4;

-- scheduler : rp_term minutes, or rp_hour:rp_min on rp_weeks ('mon;fri;') or rp_days ('01;15;last;')
create table if not exists zenterel_schedule (
	sch_no varchar(30) not null,
	sch_name varchar(200),
	sch_domethod varchar(300),
	sch_key1 varchar(32),
	sch_key2 varchar(32),
	use_flag char(1) default 'Y',
	rp_s_date varchar(10),
	rp_e_date varchar(10),
	rp_hour varchar(2),
	rp_min varchar(2),
	rp_term int default 0,
	rp_weeks varchar(50) default '',
	rp_days varchar(200) default '',
	primary key (sch_no)
) default charset=utf8mb4;

-- runs laid out for today : r_date yyyy-MM-dd HH:mm
create table if not exists zenterel_schedule_today (
	sch_no varchar(30) not null,
	r_date varchar(16) not null
) default charset=utf8mb4;

-- the day the runs were laid out
create table if not exists zenterel_schedule_log (
	sch_date varchar(10) not null,
	sch_flag char(1),
	primary key (sch_date)
) default charset=utf8mb4;

-- each run : S with the answer, or E
create table if not exists zenterel_schedule_result (
	sch_log_no varchar(17) not null,
	sch_no varchar(30),
	sch_date varchar(10),
	s_date varchar(19),
	r_date varchar(16),
	e_date varchar(19),
	sch_time bigint,
	sch_result char(1),
	sch_msg text,
	primary key (sch_log_no)
) default charset=utf8mb4;
