-- Tables read and written by CreateBarcodePdf, with just the columns its SQL names (PostgreSQL).
create table if not exists gpa_t_posizione_debitoria (
	sk_posizione_debitoria integer primary key,
	num_pratica varchar(20),
	idvisita integer,
	sk_tipologia_entrata integer,
	auxdigit varchar(1),
	iuv_modello_3 varchar(17)
);
create table if not exists gpa_t_stato_pratica_gpa (
	id_posizione_debitoria integer,
	id_stato_pratica integer,
	importo_da_pagare numeric(10,2)
);
create table if not exists medspo_t_visita (
	idvisita integer primary key,
	idatleta integer,
	idsport integer
);
create table if not exists gpa_d_tipol_entrata_asl (
	sk_tipologia_entrata integer primary key
);
create table if not exists medspo_t_loghi (
	codregione varchar(3),
	codazienda varchar(3),
	idsede integer,
	datafinevalidita date,
	codfiscale varchar(16),
	ccpostale varchar(12)
);
create table if not exists medspo_t_atleta (
	idatleta integer primary key,
	codicefiscale varchar(16),
	nome varchar(50),
	cognome varchar(50)
);
create table if not exists medspo_d_tipisport (
	idsport integer primary key,
	descrizione varchar(100)
);
-- The INSERT names no columns: numeropratica, the GIF image, tipocode (QR or MT), in this order.
create table if not exists gpa_t_code_pratica (
	numeropratica varchar(20),
	immagine bytea,
	tipocode varchar(2)
);
