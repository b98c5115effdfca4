select sum(N) as Total from Numbers where N > ?=0
