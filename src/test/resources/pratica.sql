-- Example practices for company 204 of region 010: X2042026001 has a pending position
-- (id_stato_pratica 1), X2042026002 has none. Loading again resets them.
delete from gpa_t_code_pratica where numeropratica in ('X2042026001', 'X2042026002');
delete from gpa_t_stato_pratica_gpa where id_posizione_debitoria in (901, 902);
delete from gpa_t_posizione_debitoria where sk_posizione_debitoria in (901, 902);
delete from medspo_t_visita where idvisita = 901;
delete from medspo_t_atleta where idatleta = 901;
delete from medspo_d_tipisport where idsport = 901;
delete from gpa_d_tipol_entrata_asl where sk_tipologia_entrata = 901;
delete from medspo_t_loghi where codregione = '010' and codazienda = '204';
insert into medspo_t_loghi values ('010', '204', 0, null, '01995120019', '12345678');
insert into gpa_d_tipol_entrata_asl values (901);
insert into medspo_d_tipisport values (901, 'nuoto');
insert into medspo_t_atleta values (901, 'RSSMRA80A01L219X', 'Mario', 'Rossi');
insert into medspo_t_visita values (901, 901, 901);
insert into gpa_t_posizione_debitoria values (901, 'X2042026001', 901, 901, '3', '01234567890123456');
insert into gpa_t_posizione_debitoria values (902, 'X2042026002', 901, 901, '3', '01234567890123457');
insert into gpa_t_stato_pratica_gpa values (901, 1, 12.5);
insert into gpa_t_stato_pratica_gpa values (902, 2, 30);
